/*
 * Hands out a reference bound to this view model's finish method.
 */
package com.pellevan.backgammonplyground.ui.positions

internal fun finishQuiz(viewModel: QuizViewModel): () -> Unit {
    return viewModel::finish
}
