/*
 * Lists deep-dive modes with their display labels; offered is the selectable subset, leaving
 * CHECKER out.
 */
package com.pellevan.backgammonplyground.ui.deepdive

/** The four deep-dive modes. */
enum class DiveMode(val label: String) {
    CHECKER("One checker"),
    CHECKERS("Checkers"),
    SCORE("Score"),
    CUBE("Cube");

    companion object {
        /** The modes offered for selection; `CHECKER` is not among them. */
        val offered = listOf(CHECKERS, SCORE, CUBE)
    }
}
