/*
 * Adapts the view model's dismissFeedback into a plain callback, the same as
 * TryAgainDismissAction.
 */
package com.pellevan.backgammonplyground.ui.game

private class DismissFeedbackAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissFeedback()
    }
}
