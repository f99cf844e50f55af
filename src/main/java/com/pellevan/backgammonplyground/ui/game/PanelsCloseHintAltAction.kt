package com.pellevan.backgammonplyground.ui.game

/**
 * Adapts the view model's closeHint into a plain callback, the same as PanelsCloseHintAction.
 */
private class PanelsCloseHintAltAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeHint()
    }
}
