/*
 * Adapts the view model's backToGame into a plain callback, the same as MoveChipsBackToGameAction.
 */
package com.pellevan.backgammonplyground.ui.game

private class BoardBackToGameAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToGame()
    }
}
