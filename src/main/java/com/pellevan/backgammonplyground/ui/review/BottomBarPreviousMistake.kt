/*
 * Wraps the model's previousMistake call as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

internal class BottomBarPreviousMistake(private val model: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        model.previousMistake()
    }
}
