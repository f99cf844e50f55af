package com.pellevan.backgammonplyground.ui.game

/**
 * Adapts the view model's closeHint into a plain callback, the same as PanelsCloseHintAltAction.
 */
private class PanelsCloseHintAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeHint()
    }
}
