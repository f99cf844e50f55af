/*
 * Wraps QuizViewModel.deleteCurrent as a no-argument function object for callbacks.
 */
package com.pellevan.backgammonplyground.ui.positions

internal class QuizDeleteCurrentAction(private val vm: QuizViewModel) : () -> Unit {
    override
    fun invoke() {
        vm.deleteCurrent()
    }
}
