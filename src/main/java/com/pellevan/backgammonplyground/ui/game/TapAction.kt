/*
 * Forwards a tapped board position, unchanged, to GameViewModel.tap as a one-argument callback.
 */
package com.pellevan.backgammonplyground.ui.game

private class TapAction(private val viewModel: GameViewModel) : (Int) -> Unit {
    override fun invoke(position: Int) {
        viewModel.tap(position)
    }
}
