/*
 * Wraps QuizViewModel.toggleFavourite as a no-argument function object for callbacks.
 */
package com.pellevan.backgammonplyground.ui.positions

internal class QuizToggleFavouriteAction(private val vm: QuizViewModel) : () -> Unit {

    override fun invoke() {
        vm.toggleFavourite()
    }
}
