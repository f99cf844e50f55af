package com.pellevan.backgammonplyground.ui.board

/**
 * A dice set: the dice the [owner] player rolled. [dim] is a per-die fade value; it defaults
 * to 0 for every die. [greyed] and [error] are display flags, both off by default.
 */
data class DiceView(
    val owner: Int,                  // player index
    val values: List<Int>,           // the dice values
    val dim: List<Float> = values.map { 0f },
    val greyed: Boolean = false,
    val error: Boolean = false,
)
