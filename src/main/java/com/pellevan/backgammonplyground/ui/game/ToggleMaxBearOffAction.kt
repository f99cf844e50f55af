/*
 * Wraps GameViewModel.toggleMaxBearOff as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class ToggleMaxBearOffAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMaxBearOff()
    }
}
