/*
 * Serializable record of a finished game's result, performance and dice totals, Crawford flag and
 * final cube.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

@Serializable
data class GameSummary(
    val result: GameResult,
    val performance: List<PerformanceTotals>,
    val dice: List<DiceTotals>,
    val crawford: Boolean,
    val finalCube: Int,
)
