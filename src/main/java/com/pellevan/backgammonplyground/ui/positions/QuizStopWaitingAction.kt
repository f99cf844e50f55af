/*
 * Wraps QuizViewModel.stopWaiting as a no-argument function object for callbacks.
 */
package com.pellevan.backgammonplyground.ui.positions

private class QuizStopWaitingAction(private val viewModel: QuizViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.stopWaiting()
    }
}
