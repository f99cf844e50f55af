/*
 * Wraps GameViewModel.toggleKeepRolling as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class ToggleKeepRollingAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleKeepRolling()
    }
}
