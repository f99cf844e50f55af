package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color

/** An arrow for a move of [player] from [from] to [to], drawn in [color]. */
data class MoveArrow(
    val player: Int,
    val from: Int,
    val to: Int,
    val color: Color,
    // Points the move passes through; empty by default.
    val via: List<Int> = emptyList(),
)
