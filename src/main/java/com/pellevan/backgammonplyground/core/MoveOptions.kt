/*
 * Answers turn-building questions for one position and roll by filtering MoveGenerator's complete
 * step sequences against a prefix of steps already chosen. The class holds no selection state:
 * every query recomputes matches from the prefix, so callers must pass the full prefix each time.
 * Each sequence's dice list lines up index for index with its steps, which is how die usage is
 * recovered from a prefix. Distinct moves come from a separate, lazily made generator call and
 * feed only isForced.
 */
package com.pellevan.backgammonplyground.core

/**
 * Turn-building query layer over the precomputed set of complete move sequences
 * for a position and roll.
 */
class MoveOptions(
    val board: Board,
    val player: Int,
    val d1: Int,
    val d2: Int,
) {
    /**
     * stepsRequired needs this list to be non-empty, since first() throws on an empty list;
     * canMove is false exactly when that first sequence has no steps.
     */
    val sequences: List<MoveGenerator.Sequence> =
        MoveGenerator.sequences(board, player, d1, d2)

    /** Number of steps in a complete move, taken from the first sequence. */
    val stepsRequired: Int = sequences.first().steps.size

    val canMove: Boolean get() = stepsRequired > 0

    val distinctMoves: List<Move> by lazy {
        MoveGenerator.legalMoves(board, player, d1, d2)
    }

    /** True when there is at most one distinct legal move this turn. */
    val isForced: Boolean get() = distinctMoves.size <= 1

    /**
     * An empty prefix matches every sequence, and a prefix longer than every sequence matches
     * none.
     */
    private fun matching(prefix: List<Step>): List<MoveGenerator.Sequence> =
        sequences.filter {
            it.steps.size >= prefix.size && it.steps.subList(0, prefix.size) == prefix
        }

    /** All steps a player could take next, given the current chain so far. */
    fun nextSteps(prefix: List<Step>): Set<Step> =
        matching(prefix).mapNotNullTo(LinkedHashSet()) { it.steps.getOrNull(prefix.size) }

    /** From-points with a checker the player can move next. */
    fun movableFrom(prefix: List<Step>): Set<Int> =
        nextSteps(prefix).mapTo(mutableSetOf()) { it.from }

    /**
     * Reachable destinations from a chosen [from], keeping the shortest chain
     * of steps per endpoint.
     */
    fun destinations(prefix: List<Step>, from: Int): Map<Int, List<Step>> {
        val result = mutableMapOf<Int, List<Step>>()
        // rec follows only steps that move the same checker on from where its previous step
        // landed. Each endpoint keeps its shortest chain, so a point reachable in one step maps to
        // that single step even when a two-step path also reaches it.
        fun rec(acc: List<Step>, at: Int) {
            for (s in nextSteps(prefix + acc)) {
                if (s.from != at) continue
                val chain = acc + s
                val prev = result[s.to]
                if (prev == null || prev.size > chain.size) result[s.to] = chain
                // Recursion stops at bear-off (-1) and whenever no further step leaves the current
                // point.
                if (s.to != -1) rec(chain, s.to)
            }
        }
        rec(emptyList(), from)
        return result
    }

    /** Whether a proposed sequence is a legal complete move for this turn. */
    fun isComplete(steps: List<Step>): Boolean =
        steps.size == stepsRequired && matching(steps).isNotEmpty()

    /**
     * The next step from [from] that uses [die], given the current chain.
     * Null when no matching sequence continues from [from] with that die.
     */
    fun stepWithDie(prefix: List<Step>, from: Int, die: Int): Step? {
        // The die at index prefix.size is the die of the next step, because dice and steps share
        // indices.
        val seq = matching(prefix).firstOrNull { s ->
            s.steps.getOrNull(prefix.size)?.from == from &&
                s.dice.getOrNull(prefix.size) == die
        }
        return seq?.steps?.get(prefix.size)
    }

    /**
     * Dice consumed by [prefix], per the first matching sequence.
     * Empty for an empty prefix or when no sequence matches.
     */
    fun usedDice(prefix: List<Step>): List<Int> =
        matching(prefix).firstOrNull()?.dice?.take(prefix.size) ?: emptyList()

    /**
     * Resolves a one-tap move: the step from [from] made with the first die in
     * [order] that is still unspent and usable from that point. Null when none is.
     */
    fun tapStep(prefix: List<Step>, from: Int, order: List<Int>): Step? {
        val remaining = remainingDice(prefix)
        // order decides which die wins when both can move this checker. A repeated die value is
        // tried only once, and an already spent die is skipped.
        for (d in order.distinct()) {
            if (d !in remaining) continue
            stepWithDie(prefix, from, d)?.let { return it }
        }
        return null
    }

    /** Dice still unspent after [prefix]; doubles count as four dice. */
    fun remainingDice(prefix: List<Step>): List<Int> {
        // Non-doubles list the larger die first: a 3-5 gives [5, 3], and a 4-4 gives [4, 4, 4, 4].
        val full = if (d1 == d2) List(4) { d1 } else listOf(maxOf(d1, d2), minOf(d1, d2))
        // With no matching sequence, the full set is returned as if nothing had been spent.
        val seq = matching(prefix).firstOrNull() ?: return full
        val left = full.toMutableList()
        // remove drops one occurrence per used die, so two 4s spent on a double leave [4, 4].
        for (d in seq.dice.take(prefix.size)) left.remove(d)
        return left
    }
}
