/*
 * Wraps QuizViewModel.next as a no-argument function object, forwarding each call unchanged.
 */
package com.pellevan.backgammonplyground.ui.positions

internal class QuizNextAction(private val viewModel: QuizViewModel): () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
