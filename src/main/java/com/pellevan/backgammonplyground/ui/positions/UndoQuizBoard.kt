/*
 * Returns a bound undo callback; undoQuizPanel returns the same reference.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun undoQuizBoard(viewModel: QuizViewModel): () -> Unit {
    return viewModel::undo
}
