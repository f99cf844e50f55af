package com.pellevan.backgammonplyground.core

/** Feedback for one decision: the decision record, its weighted error and its severity. */
data class Feedback(
    val decision: DecisionRecord,
    val weightedError: Float,
    val severity: Severity,
)
