/*
 * Wraps GameViewModel.roll as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class RollAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.roll()
    }
}
