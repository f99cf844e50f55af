/*
 * Wraps the model's nextMistake call as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

internal class BottomBarNextMistake(private val model: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        model.nextMistake()
    }
}
