package com.pellevan.backgammonplyground.core

/** The analysis surface an engine offers. */
interface AnalysisEngine {

    /** The search currently in flight, so a caller can report its progress. */
    var monitor: SearchMonitor?
        get() = null
        set(value) {}

    /** A human-readable name for the engine. */
    val name: String get() = ""

    /**
     * Rank the legal plays for a checker-play decision. [played] is the checker play the
     * player actually made, if any.
     */
    fun rankMoves(
        board: Board, ctx: CubeContext, d1: Int, d2: Int, plies: Int,
        played: Move?,
    ): RankResult

    /** The engine's move for a CPU turn at [level]. */
    fun chooseMove(board: Board, ctx: CubeContext, d1: Int, d2: Int, level: CpuLevel): Move

    /** The chances of the best play from [board], or null when there is no play. */
    fun bestPlayChances(board: Board, ctx: CubeContext, d1: Int, d2: Int): List<Float>? =
        rankMoves(board, ctx, d1, d2, 0, null).candidates.firstOrNull()?.probs

    /** The cube decision for the player on roll in [board]. */
    fun cubeDecision(board: Board, ctx: CubeContext, plies: Int): CubeEval

    /** The cube decision at a CPU [level]. */
    fun cubeDecisionAtLevel(board: Board, ctx: CubeContext, level: CpuLevel): CubeEval

    /** The already-computed evaluation of this board at this depth, without triggering a search. */
    fun cachedCube(board: Board, ctx: CubeContext, plies: Int): CubeEval? = null

    /** Luck of a roll, from the mover's point of view. */
    fun luck(board: Board, ctx: CubeContext, d1: Int, d2: Int, firstRoll: Boolean): Float

    /** The position ID of a board with [onRoll] to move. */
    fun positionId(board: Board, onRoll: Int): String

    /** The match ID of a match state and the dice. */
    fun matchId(ctx: CubeContext, d1: Int, d2: Int): String
}
