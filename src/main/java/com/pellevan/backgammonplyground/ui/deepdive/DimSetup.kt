/*
 * Holds one dimension's setup for a deep dive and derives, from its mode, the DeepDive.Change that
 * the dimension applies.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.core.DeepDive

/** Per-dimension setup. */
data class DimSetup(
    val mode: DiveMode,
    val slots: List<DeepDive.Slot> = emptyList(),
    val scorePlayer: Int = 1, val from: Int = 0, val to: Int = 1,
    // Which moments to sample — money / pre-Crawford / Crawford / post-Crawford (default: all).
    val money: Boolean = true,
    val pre: Boolean = true,
    val crawford: Boolean = true,
    val post: Boolean = true,
) {
    /**
     * Both checker modes give Checkers(slots); SCORE passes the player, from/to and the four
     * moment flags; CUBE uses no fields.
     */
    val change: DeepDive.Change get() = when (mode) {
        DiveMode.CHECKER, DiveMode.CHECKERS -> DeepDive.Change.Checkers(slots)
        DiveMode.SCORE -> DeepDive.Change.Score(scorePlayer, from, to, money, pre, crawford, post)
        DiveMode.CUBE -> DeepDive.Change.Cube
    }
    val checkers: Boolean get() = mode == DiveMode.CHECKER || mode == DiveMode.CHECKERS
}
