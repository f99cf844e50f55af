/*
 * Wraps GameViewModel.toggleMark as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class ToggleMarkAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMark()
    }
}
