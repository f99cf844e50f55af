/*
 * Adapts the view model's undo into a plain callback, the same as BoardUndoAction.
 */
package com.pellevan.backgammonplyground.ui.game

private class MoveChipsUndoAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.undo()
    }
}
