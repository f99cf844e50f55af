/*
 * Returns a callback that invokes stopWaiting on the given view model.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun stopWaitingQuiz(viewModel: QuizViewModel): () -> Unit {
    return viewModel::stopWaiting
}
