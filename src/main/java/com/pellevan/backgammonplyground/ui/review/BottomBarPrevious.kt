/*
 * Wraps the model's previous call as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

internal class BottomBarPrevious(private val model: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        model.previous()
    }
}
