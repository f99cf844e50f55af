/*
 * Holds a timestamp, position id, verdict, error and two flags.
 */
package com.pellevan.backgammonplyground.core

// One answered quiz position.
data class QuizAnswer(
    val at: Long,
    val positionId: Long,
    val verdict: Verdict,
    val error: Float,
    val cube: Boolean,
    val match: Boolean,
) {
    /**
     * NEUTRAL's ordinal falls between RIGHT and WRONG.
     */
    enum class Verdict { RIGHT, NEUTRAL, WRONG }
}
