/*
 * Wraps GameViewModel.hint as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class HintAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.hint()
    }
}
