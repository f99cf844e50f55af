/*
 * Wraps QuizViewModel.dismissMessage as a no-argument function object for callbacks.
 */
package com.pellevan.backgammonplyground.ui.positions

internal class QuizDismissMessageAction(private val quizVm: QuizViewModel) : () -> Unit {
    override fun invoke() {
        quizVm.dismissMessage()
    }
}
