package com.pellevan.backgammonplyground.ui.game

/**
 * Wraps GameViewModel.nextGame as a no-argument callback for the game UI.
 */
private class NextGameAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.nextGame()
    }
}
