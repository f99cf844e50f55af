/*
 * Forwards the drag's from and to positions, in order, to GameViewModel.drag.
 */
package com.pellevan.backgammonplyground.ui.game

private class DragAction(private val viewModel: GameViewModel) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        viewModel.drag(from, to)
    }
}
