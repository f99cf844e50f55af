package com.pellevan.backgammonplyground.ui.game

/**
 * Wraps GameViewModel.endSession as a no-argument callback for the game UI.
 */
private class EndSessionAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.endSession()
    }
}
