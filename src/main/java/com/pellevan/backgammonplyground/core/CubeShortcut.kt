/*
 * Wraps engine.cubeDecision so that deep cube analysis can be skipped. Above 2 plies it first
 * evaluates at 2 plies and returns that result when the gap for the asked decision kind exceeds
 * CLEAR_MARGIN; otherwise a second engine call runs at the full depth.
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.abs

/**
 * A shortcut for deep cube decisions: when a cheap 2-ply probe already shows a margin above
 * [CLEAR_MARGIN], the probe's answer is used instead of the deeper evaluation.
 */
object CubeShortcut {
    /** The margin a 2-ply probe must exceed to be returned in place of the deeper evaluation. */
    const val CLEAR_MARGIN = 0.30f

    /**
     * The cube decision at [cubeDepth].
     * - At 2 plies or fewer: the plain engine call.
     * - Deeper: probe a 2-ply evaluation first and return it when its margin is clear; otherwise
     *   evaluate at [cubeDepth].
     */
    fun cubeDecision(
        engine: AnalysisEngine,
        board: Board,
        ctx: CubeContext,
        cubeDepth: Int,
        kind: DecisionKind,
    ): CubeEval {
        if (   Depth.of(cubeDepth).plies > 2) {
            // For a doubling decision the margin is the no-double vs double gap (0 when the cube is
            // not available); for a response it is the take vs pass gap.
            val probe = engine.cubeDecision(board, ctx, Depth(2).code)
            // CHECKER and the raccoon kinds get a margin of 0, so they always take the full-depth
            // call.
            val margin = when (kind) {
                DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE ->
                    if (probe.cubeAvailable) abs(probe.noDouble - probe.afterDouble) else 0f
                DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER ->
                    abs(probe.doubleTake - probe.doublePass)
                else -> 0f
            }
            // The test is strictly greater, so a margin of exactly 0.30 still goes to the
            // full-depth evaluation.
            if (margin > CLEAR_MARGIN) return probe
        }
        return engine.cubeDecision(board, ctx, cubeDepth)
    }
}
