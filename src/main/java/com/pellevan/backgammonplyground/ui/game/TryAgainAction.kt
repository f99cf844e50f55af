package com.pellevan.backgammonplyground.ui.game

/**
 * Wraps GameViewModel.tryAgain as a no-argument callback for the game UI.
 */
private class TryAgainAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.tryAgain()
    }
}
