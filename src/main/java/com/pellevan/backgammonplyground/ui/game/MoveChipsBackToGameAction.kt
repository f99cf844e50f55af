/*
 * Adapts the view model's backToGame into a plain callback, the same as BoardBackToGameAction.
 */
package com.pellevan.backgammonplyground.ui.game

private class MoveChipsBackToGameAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToGame()
    }
}
