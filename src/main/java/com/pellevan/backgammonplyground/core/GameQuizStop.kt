/*
 * Each entry carries a label string; GameQuizRules.stops defaults to WRONG alone.
 */
package com.pellevan.backgammonplyground.core

/**
 * Which decisions stop the quiz; several can be combined in [GameQuizRules.stops].
 */
enum class GameQuizStop(val label: String) {
    CLOSE("Close decisions"),
    WRONG("Errors in the game"),
    ANY("Any decision"),
}
