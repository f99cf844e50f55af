/*
 * Turns a player's taps, point taps and drags into growing lists of steps for one roll. The caller
 * holds the steps played so far and passes them into every call. Each call replays those steps on
 * the starting board through boardAfter and asks the MoveOptions built at construction for legal
 * continuations. Targets pass through own, so CPU points are mirrored into that player's frame,
 * and move reports the finished Move once complete.
 */
package com.pellevan.backgammonplyground.core

/**
 * One gesture's view of a position: the board and dice of the active player, with targets mapped
 * into the player's own frame through [own], and the dice in `(bigger die, smaller die)` order.
 */
class PlayEntry(val board: Board, val player: Int, val d1: Int, val d2: Int) {
    /**
     * Built once from the starting position. Later queries supply the played steps instead of a
     * new board.
     */
    val options = MoveOptions(board, player, d1, d2)
    /**
     * Dice 2 and 5 give [5, 2], and this order is handed to tapStep.
     */
    val order = listOf(maxOf(d1, d2), minOf(d1, d2))

    /** Maps an absolute target to the active player's own frame, passing the 24 and -1 sentinels unchanged. */
    fun own(target: Int) = if (player == Player.HUMAN || target == BAR || target == OFF) target else 23 - target

    /** The board after [steps] have been played. */
    fun boardAfter(steps: List<Step>): Board = steps.fold(board) { b, s -> b.applyStep(player, s) }

    fun isComplete(steps: List<Step>) = options.isComplete(steps)

    /** Points with a legal, unplayed checker step right now (empty once the move is complete). */
    fun movable(steps: List<Step>): Set<Int> =
        if (isComplete(steps)) emptySet() else options.movableFrom(steps).mapTo(mutableSetOf()) { own(it) }

    /**
     * The steps from tapping [target], or null if illegal. Tapping -1 or a source without the
     * player's checker (the bar, for 24) gives null.
     */
    fun tap(steps: List<Step>, target: Int): List<Step>? {
        // -1 is a sentinel and is never a source.
        if (isComplete(steps) || target == OFF) return null
        // For the CPU, tapping 20 gives source 3, while 24 stays 24 and stands for the bar.
        val source = own(target)
        // The check uses the board after the earlier steps, so a point the player already emptied
        // counts as empty.
        val hasChecker = if (source == BAR) boardAfter(steps).bar(player) > 0
                         else boardAfter(steps).count(player, source) > 0
        if (!hasChecker) return null
        // A null from tapStep propagates as null. Otherwise the new step is appended to the
        // earlier ones.
        return options.tapStep(steps, source, order)?.let { steps + it }
    }

    /**
     * The plays that make the tapped point, as the continuation of [steps]. Empty for the
     * sentinels, a complete move, or a point already holding the player's checkers.
     */
    fun pointPlays(steps: List<Step>, target: Int): List<TapPlays.PointPlay> {
        // Unlike tap, 24 is rejected here as well, because the bar is not a point that can be
        // made.
        if (isComplete(steps) || target == OFF || target == BAR) return emptyList()
        val point = own(target)
        // TapPlays receives the original board together with the steps, not the board after them.
        if (boardAfter(steps).count(player, point) > 0) return emptyList()
        return TapPlays.makePoint(board, player, options.distinctMoves, point, steps)
    }

    /** True iff [target] is a board point holding none of the player's checkers (sentinels are not). */
    fun isPointTap(steps: List<Step>, target: Int) =
        target != BAR && target != OFF && boardAfter(steps).count(player, own(target)) == 0

    /** The steps for a drag [from] → [to], or null if illegal. */
    fun drag(steps: List<Step>, from: Int, to: Int): List<Step>? {
        if (isComplete(steps)) return null
        // Both ends are mapped through own. The destinations map is keyed by the own-frame target,
        // and its step value is appended to the steps.
        return options.destinations(steps, own(from))[own(to)]?.let { steps + it }
    }

    /** The completed [Move]: the no-move, the played [steps] once complete, or null mid-move. */
    fun move(steps: List<Step>): Move? = when {
        // This is checked before completeness, so a roll with no legal play always yields
        // Move.NONE, whatever steps are passed.
        !options.canMove -> Move.NONE
        isComplete(steps) -> Move(steps)
        else -> null
    }
}
