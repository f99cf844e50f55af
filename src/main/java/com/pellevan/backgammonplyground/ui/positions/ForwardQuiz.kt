/*
 * Wraps the view model's forward method as a no-argument callback.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun forwardQuiz(viewModel: QuizViewModel): () -> Unit {
    return viewModel::forward
}
