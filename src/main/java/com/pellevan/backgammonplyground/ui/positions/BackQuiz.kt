/*
 * Wraps the view model's back method as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun backQuiz(viewModel: QuizViewModel): () -> Unit {
    return viewModel::back
}
