/*
 * Display-labelled choices, from not an error through adaptive, for judging neutral answers.
 */
package com.pellevan.backgammonplyground.data

enum class QuizNeutral(
    val label: String,
) {
    NOT_ERROR("Not an error"),
    NOT_BLUNDER("Not a blunder"),
    FIXED("Fixed level"),
    ADAPTIVE("Adaptive"),
}
