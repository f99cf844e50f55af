/*
 * Returns a bound undo callback, identical in effect to undoQuizBoard.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun undoQuizPanel(viewModel: QuizViewModel): () -> Unit {
    return viewModel::undo
}
