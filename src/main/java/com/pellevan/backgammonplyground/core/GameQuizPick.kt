package com.pellevan.backgammonplyground.core

/** One quiz-eligible decision with its coordinates back into the record.
 *  [error]/[gap] are scaled by the match length's error factor. */
data class GameQuizPick(
    val game: Int,
    val index: Int,
    val decision: DecisionRecord,
    val error: Float,
    val gap: Float?,
)
