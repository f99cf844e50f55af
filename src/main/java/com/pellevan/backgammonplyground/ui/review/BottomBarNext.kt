/*
 * Wraps the model's next call as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

internal class BottomBarNext(private val model: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        model.next()
    }
}
