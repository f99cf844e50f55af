/*
 * Three choices for drawing the opponent's decisions, each with a short label and a longer note.
 */
package com.pellevan.backgammonplyground.ui.positions

/**
 * How the opponent's decisions are shown on the board.
 */
enum class TheirView(val label: String, val note: String) {
    COLOUR("At the bottom, in their colour", "The board is turned, and the checkers keep the colours they had in the game."),
    PLAIN("At the bottom, in my colour", "The board is turned and the colours change over: every decision looks like one of mine."),
    /**
     * According to its note, a take or pass is still shown turned here.
     */
    TOP("At the top, as in the game", "Nothing is turned: the opponent plays from the top. (Their take or pass is still shown turned.)"),
}
