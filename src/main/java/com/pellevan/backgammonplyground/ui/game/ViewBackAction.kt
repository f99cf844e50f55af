/*
 * Wraps GameViewModel.viewBack as a no-argument callback for the game UI.
 */
package com.pellevan.backgammonplyground.ui.game

private class ViewBackAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.viewBack()
    }
}
