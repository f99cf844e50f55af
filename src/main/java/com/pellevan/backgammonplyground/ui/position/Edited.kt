package com.pellevan.backgammonplyground.ui.position

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState

/** Snapshot of the edited position's board, dice, match and cube fields. */
data class Edited(
    val board: Board, val onRoll: Int, val dice: List<Int?>,
    val matchLength: Int, val score: List<Int>, val crawford: Boolean, val jacoby: Boolean,
    val cube: CubeState, val offered: Boolean,
)
