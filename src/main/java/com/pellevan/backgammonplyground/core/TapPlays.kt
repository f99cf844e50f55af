/*
 * Narrows the engine's legal moves to those matching a tap: building a point from steps already
 * tapped, or bearing off as many checkers as possible. Both judge a move by replaying its steps or
 * the whole move on the board and counting checkers afterwards.
 */
package com.pellevan.backgammonplyground.core

/**
 * Plays that carry out a tapped intent, derived from the engine's legal moves.
 */
object TapPlays {

    /** One play that builds a point: the full move to play, and the steps that reach it. */
    class PointPlay(val move: Move, val steps: List<Step>)

    /**
     * The legal plays whose steps contain [done] (the steps already tapped) and then land 2+
     * checkers on [point]. Each result pairs the full legal [Move] with the steps used.
     */
    fun makePoint(board: Board, player: Int, moves: List<Move>, point: Int, done: List<Step>): List<PointPlay> =
        moves.mapNotNull { mv ->
            val rest = mv.steps.toMutableList()
            /**
             * Each tapped step must consume its own matching step, so two identical tapped steps
             * need two in the move.
             */
            for (s in done) if (!rest.remove(s)) return@mapNotNull null
            /**
             * If applyStep throws on the tapped steps, only this move is dropped.
             */
            val base = runCatching { done.fold(board) { b, s -> b.applyStep(player, s) } }.getOrNull() ?: return@mapNotNull null
            val need = 2 - base.count(player, point)
            /**
             * At least one step is added even when the point already holds two. For example, one
             * checker there gives need 1, so one remaining step ending on the point is taken.
             */
            val more = rest.filter { it.to == point }.take(maxOf(need, 1))
            if (more.isEmpty()) return@mapNotNull null
            val steps = done + more
            val landed = runCatching { steps.fold(board) { b, s -> b.applyStep(player, s) } }.getOrNull() ?: return@mapNotNull null
            /**
             * Rechecks the count after the added steps, so a move whose extra steps don't bring
             * two checkers to the point is rejected.
             */
            if (landed.count(player, point) >= 2) PointPlay(mv, steps) else null
        }.distinctBy { it.steps }  // dedupe only identical step lists

    /**
     * Among the legal [moves], the ones that bear off the most checkers (ties all kept). Empty if
     * no move bears off.
     */
    fun bearOffMost(board: Board, player: Int, moves: List<Move>): List<Move> {
        fun off(mv: Move) = board.applyMove(player, mv).off(player) - board.off(player)
        val best = moves.maxOfOrNull(::off) ?: 0
        // A best of zero means no move bears off, which gives an empty list rather than every
        // move.
        return if (best == 0) emptyList() else moves.filter { off(it) == best }
    }
}
