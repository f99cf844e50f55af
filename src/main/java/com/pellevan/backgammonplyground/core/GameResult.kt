package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/** Summary of a decided game. */
@Serializable
data class GameResult(
    val winner: Int,
    val type: WinType,
    val points: Int,
    val byPass: Boolean = false,
    /** One side resigned. */
    val resigned: Boolean = false,
)
