package com.pellevan.backgammonplyground.ui.game

/**
 * Wraps GameViewModel.showAnswer as a no-argument callback for the game UI.
 */
private class ShowAnswerAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showAnswer()
    }
}
