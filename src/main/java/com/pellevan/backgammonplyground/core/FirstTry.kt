package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/** The human's first attempt at a decision: its kind, the move played, its error, whether
 *  it counted, the number of retries and the moves tried. */
@Serializable
data class FirstTry(
    val kind: DecisionKind,
    val move: Move? = null,
    val error: Float? = null,
    val counted: Boolean = false,
    val retries: Int = 1,
    val tried: List<Move> = emptyList(),
)
