/*
 * Wraps QuizViewModel.stopWaiting as a no-argument function object for callbacks.
 */
package com.pellevan.backgammonplyground.ui.positions

internal class QuizStopWaitingAction(private val viewModel: QuizViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.stopWaiting()
    }
}
