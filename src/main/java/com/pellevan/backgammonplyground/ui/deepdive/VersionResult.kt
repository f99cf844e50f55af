/*
 * Holds one version's immutable Deep Dive state (latest analysis, attempts per tracked child,
 * failure flag and next stage index), with helpers that sort pending entries and compute the next
 * stage; as a data class of vals, it changes only through copy.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.PositionAnalysis

// Per-(position, version) running state for the Deep Dive.
data class VersionResult(
    // Latest partial/final analysis for this version.
    val analysis: PositionAnalysis? = null,
    // Attempts spent per tracked child.
    val tries: Map<DeepDive.Tracked, Int> = emptyMap(),
    // Whether this version has failed.
    val failed: Boolean = false,
    // The version's NEXT stage (0-based); MAX_VALUE once it can't deepen.
    val stage: Int = FINAL,
) {
    companion object {
        const val MAX_TRIES = 2
        /**
         * Int.MAX_VALUE can never be a real 0-based stage index, so it marks no further stage.
         */
        const val FINAL = Int.MAX_VALUE

        // Sorts by pass, then by gap; entries without a gap go last.
        fun order(todo: List<Int>, pass: (Int) -> Int, gap: (Int) -> Float?): List<Int> =
            todo.sortedWith(
                compareBy<Int> { pass(it) }
                    .thenBy { gap(it) ?: Float.MAX_VALUE }
            )

        // Advance from the saved next stage if one is left; otherwise, or when
        // comparing, the result is FINAL.
        fun nextStage(had: Int?, stages: Int, compare: Boolean): Int = when {
            compare -> FINAL
            had == null -> if (stages > 0) 0 else FINAL
            // With stages = 3, had = 0 gives 1, had = 1 gives 2, and had = 2 gives FINAL.
            had < stages - 1 -> had + 1
            else -> FINAL
        }
    }
}
