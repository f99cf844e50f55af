/*
 * Adapts the view model's undo into a plain callback, the same as MoveChipsUndoAction.
 */
package com.pellevan.backgammonplyground.ui.game

private class BoardUndoAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.undo()
    }
}
