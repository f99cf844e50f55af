/*
 * Display-labelled choices of how many cube answers are offered: two, three or full.
 */
package com.pellevan.backgammonplyground.data

enum class QuizMyCube(
    val label: String,
) {
    TWO("No double / Double"),
    THREE("No double / Double / Too good"),
    FULL("Full decision"),
}
