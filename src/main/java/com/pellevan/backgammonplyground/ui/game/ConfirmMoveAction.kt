/*
 * Wraps GameViewModel.confirmMove as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class ConfirmMoveAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmMove()
    }
}
