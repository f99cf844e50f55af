/*
 * Wraps the model's setView as a callback that takes the chosen ReviewView.
 */
package com.pellevan.backgammonplyground.ui.review

internal class BottomBarSetView(private val model: ReviewViewModel) : (ReviewView) -> Unit {
    override fun invoke(it: ReviewView) {
        model.setView(it)
    }
}
