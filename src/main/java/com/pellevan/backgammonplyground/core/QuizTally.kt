/*
 * Counts quiz answers as answered, right and neutral, deriving the wrong count and the success
 * rate from them.
 */
package com.pellevan.backgammonplyground.core

/** Answered/right/neutral tally. [wrong] is derived; [rate] is null until something's answered. */
data class QuizTally(val answered: Int = 0, val right: Int = 0, val neutral: Int = 0) {
    val wrong: Int get() = answered - right - neutral
    val rate: Double? get() = if (answered == 0) null else right.toDouble() / answered
}
