/*
 * Enforces the max-bearoff rule. applies tests whether the rule is in force, and plays keeps only
 * those legal moves from MoveGenerator that bear off the most chequers.
 */
package com.pellevan.backgammonplyground.core

/**
 * Max-bearoff: with every chequer home in a race, only the plays that bear off as many chequers as
 * possible are allowed. Pass-only positions (no legal moves) return an empty list.
 */
object MaxBearOff {
    /** Whether the rule applies to `player` on this board: a pure race, all own chequers home. */
    fun applies(board: Board, player: Int): Boolean = board.isRace() && board.allHome(player)

    /** Legal moves that bear off the most chequers, one per resulting position (empty for pass-only
     *  positions). */
    fun plays(board: Board, player: Int, d1: Int, d2: Int): List<Move> {
        val moves = MoveGenerator.legalMoves(board, player, d1, d2)
        // No legal move means a pass, and maxOf below would throw on an empty list.
        if (moves.isEmpty()) return emptyList()
        // Keep the plays reaching the maximum, one per resulting board.
        val best = moves.maxOf { board.applyMove(player, it).off(player) }
        // Applies each move again to compare its off count with the maximum. distinctBy then keeps
        // one move per resulting board.
        return moves.filter { board.applyMove(player, it).off(player) == best }
            .distinctBy { board.applyMove(player, it) }
    }
}
