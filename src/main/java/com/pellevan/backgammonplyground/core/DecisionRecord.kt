/*
 * Records one player's decision in a game: the position, cube, score and dice, plus the analysis
 * and error of the choice made. The derived properties route scoring and review through the first
 * try when there is one, so a corrected choice is judged by the original attempt. Candidate
 * lookups compare the boards that moves produce, not the moves themselves.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

@Serializable
data class DecisionRecord(
    val player: Int,
    val kind: DecisionKind,
    @Serializable(with = BoardSerializer::class) val board: Board,
    val cube: CubeState,
    val score: List<Int>,
    val crawford: Boolean,
    val dice: Dice? = null,
    val move: Move? = null,
    /** Ranked candidate moves for the position, when analysed. */
    val checker: CheckerAnalysis? = null,
    val cubeEval: CubeEval? = null,
    val error: Float? = null,
    val counted: Boolean = false,
    val hinted: Boolean = false,
    val auto: Boolean = false,
    val beavers: Boolean = false,
    /**
     * The earliest attempt, when the player corrected their first choice.
     * Errors prefer this over [error].
     */
    val firstTry: FirstTry? = null,
    val pending: Boolean = false,
    val luck: Float? = null,
) {
    /** The loss the decision is scored on: the first try's when there was one. */
    val scoredError: Float?
        get() = firstTry?.error ?: error

    /** The decision's kind as reviewed: the first try's when there was one. */
    val reviewKind: DecisionKind
        get() = firstTry?.kind ?: kind

    /** The decision's move as reviewed: the first try's when there was one. */
    val reviewMove: Move?
        get() = if (firstTry != null) firstTry.move else move

    /** Candidate index of a move in this record's ranked list, if analysed. */
    fun candidateIndex(m: Move?): Int? {
        // A null move has no candidate, so the lookup is skipped.
        if (m == null) return null
        // Matching is by resulting position, so two move orders that reach the same board count as
        // one candidate.
        val target = board.applyMove(player, m)
        // indexOfFirst gives -1 when nothing matches; takeIf turns that into null, as a missing
        // analysis also does.
        return checker?.candidates?.indexOfFirst { board.applyMove(player, it.move) == target }
            ?.takeIf { it >= 0 }
    }

    /** The reviewed move's candidate index. */
    val reviewIndex: Int?
        get() = if (firstTry != null) candidateIndex(firstTry.move) else checker?.playedIndex

    /** Candidate indices to mark in the ranked list: the first try and the other tried moves. */
    val triedIndices: Set<Int>
        get() {
            // With no first try nothing is marked, even when the record was analysed.
            val ft = firstTry ?: return emptySet()
            // Tried moves absent from the ranked list are dropped, and moves that reach the same
            // board collapse into one index.
            return (listOf(ft.move) + ft.tried).mapNotNull(::candidateIndex).toSet()
        }
}
