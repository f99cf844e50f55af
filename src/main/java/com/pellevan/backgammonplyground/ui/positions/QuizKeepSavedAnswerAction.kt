/*
 * Wraps QuizViewModel.keepSavedAnswer as a no-argument function object for callbacks.
 */
package com.pellevan.backgammonplyground.ui.positions

internal class QuizKeepSavedAnswerAction(private val vm: QuizViewModel) : () -> Unit {
    override fun invoke() {
        vm.keepSavedAnswer()
    }
}
