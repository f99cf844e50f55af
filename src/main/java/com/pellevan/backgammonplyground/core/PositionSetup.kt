package com.pellevan.backgammonplyground.core

/** A decoded position: the board plus roll, cube and match state.
 *
 *  @property doubled A cube has been offered; the opponent of [onRoll] decides
 *  whether to take or pass. */
data class PositionSetup(
    val board: Board,
    /** Side on roll; 0 is the bottom player. */
    val onRoll: Int,
    val dice: Dice? = null,
    val cube: CubeState = CubeState(),
    val matchLength: Int = 0,
    val score: List<Int> = listOf(0, 0),
    val crawford: Boolean = false,
    val jacoby: Boolean = true,
    val doubled: Boolean = false,
    val format: String,
)
