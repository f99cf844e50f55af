package com.pellevan.backgammonplyground.ui.game

/**
 * Wraps GameViewModel.abandonMatch as a no-argument callback for the game UI.
 */
private class AbandonMatchAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.abandonMatch()
    }
}
