/*
 * Wraps GameViewModel.tapDice as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class TapDiceAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.tapDice()
    }
}
