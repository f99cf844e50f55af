package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/** One ranked move. */
@Serializable
data class Candidate(
    val move: Move,
    val equity: Float,
    val probs: List<Float>,
    val plies: Int,
)
