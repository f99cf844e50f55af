/*
 * Chooses whose decisions a quiz covers, each with a label.
 */
package com.pellevan.backgammonplyground.core

enum class GameQuizSide(val label: String) { BOTH("Both players"), MINE("Mine"), THEIRS("Opponent's") }
