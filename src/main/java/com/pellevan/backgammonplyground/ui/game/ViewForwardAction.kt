/*
 * Wraps GameViewModel.viewForward as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class ViewForwardAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.viewForward()
    }
}
