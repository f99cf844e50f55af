package com.pellevan.backgammonplyground.core

/**
 * The match-context facts cube equity depends on, packaged for the engine's cubeful analysis.
 */
data class CubeContext(
    val matchLength: Int,
    val score: List<Int>,
    val crawford: Boolean,
    val jacoby: Boolean,
    val cube: CubeState,
    val onRoll: Int,
) {
    /**
     * The same context with [player] on roll. Only [onRoll] differs.
     */
    fun withOnRoll(player: Int): CubeContext = copy(onRoll = player)
}
