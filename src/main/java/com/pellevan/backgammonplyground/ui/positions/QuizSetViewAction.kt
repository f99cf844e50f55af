/*
 * Adapts QuizViewModel.setView into a one-argument function, passing each ReviewView straight
 * through.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.ui.review.ReviewView

internal class QuizSetViewAction(private val viewModel: QuizViewModel) : (ReviewView) -> Unit {

    override fun invoke(view: ReviewView) {
        viewModel.setView(view)
    }
}
