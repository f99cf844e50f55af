package com.pellevan.backgammonplyground.ui.game

/**
 * Adapts the view model's dismissFeedback into a plain callback, the same as
 * DismissFeedbackAction.
 */
private class TryAgainDismissAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissFeedback()
    }
}
