/*
 * Returns a no-argument callback that calls tapDice on this view model.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun tapDiceQuiz(viewModel: QuizViewModel): () -> Unit {
    return viewModel::tapDice
}
