/*
 * Adapts a ReviewView consumer so each view it receives goes to viewModel.setView.
 */
package com.pellevan.backgammonplyground.ui.review

internal class BlunderViewSetter(
    private val viewModel: BlunderViewModel,
) : (ReviewView) -> Unit {
    override fun invoke(view: ReviewView) {
        viewModel.setView(view)
    }
}
