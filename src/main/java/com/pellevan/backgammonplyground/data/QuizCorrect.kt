/*
 * Display-labelled choices for judging whether a quiz answer is correct.
 */
package com.pellevan.backgammonplyground.data

enum class QuizCorrect(
    val label: String,
) {
    BEST_ONLY("Best play only"),
    NOT_ERROR("Not an error"),
    FIXED("Fixed level"),
    ADAPTIVE("Adaptive"),
}
