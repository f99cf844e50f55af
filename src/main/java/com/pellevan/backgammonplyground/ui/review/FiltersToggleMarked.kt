/*
 * Wraps the model's toggleMarked call as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.review

internal class FiltersToggleMarked(private val model: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        model.toggleMarked()
    }
}
