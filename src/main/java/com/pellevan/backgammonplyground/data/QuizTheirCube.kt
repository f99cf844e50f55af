/*
 * Display-labelled ways to quiz an offered double: take or pass, also judge the double, or flip.
 */
package com.pellevan.backgammonplyground.data

enum class QuizTheirCube(
    val label: String,
) {
    TAKE_PASS("Take or pass"),
    THEN_DOUBLE("Take or pass, then: was the double right?"),
    FLIP("Turn the board: the doubler's full decision"),
}
