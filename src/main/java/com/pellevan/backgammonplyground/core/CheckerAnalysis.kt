/*
 * Holds one position's engine analysis: ranked candidate moves, the played move's index, and best
 * and worst equities. withCandidate rebuilds the candidate list through Board.applyMove, so
 * callers must pass the board and player the analysis belongs to. An analysis with a level counts
 * as imported, which changes its label and stops markedObsolete from flagging it.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Result of engine analysis of one position.
 *
 * [playedIndex] points at the played move's entry in [candidates].
 * [error] measures the played move against the best equity.
 */
@Serializable
data class CheckerAnalysis(
    val candidates: List<Candidate>,
    val playedIndex: Int,
    val playedEquity: Float,
    val bestEquity: Float,
    val worstEquity: Float,
    val legalMoves: Int,
    val plies: Int,
    val engine: String? = null,
    val level: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val obsolete: Boolean = false,
) {
    /** Plain-language label: engine name + level, or how many plies. */
    val label: String
        get() {
            // Example: engine null and level set gives "Engine unknown" followed by the level;
            // with no level, the plyLabel(plies) text is used instead.
            val base = level?.let { "${engine ?: "Engine unknown"} $it" }
                ?: engine?.let { "$it ${plyLabel(plies)}" }
                ?: "Engine unknown, ${plyLabel(plies)}"
            return base + if (obsolete) " (obsolete)" else ""
        }

    /** Marks a fully-engine-analysed (non-imported) decision as obsolete. Imports keep their level label. */
    fun markedObsolete(): CheckerAnalysis =
        if (level == null && !obsolete) copy(obsolete = true) else this

    /**
     * Example: best 0.10 and played 0.25 gives -0.15, which is clamped to 0.
     */
    val error: Float get() = (bestEquity - playedEquity).coerceAtLeast(0f)

    /** Whether this analysis was imported, i.e. carries a level. */
    val imported: Boolean get() = level != null

    /**
     * Adds [c] to the candidates. Any existing candidate leading to the same
     * position as [c] is replaced by it, and the played move's index is
     * resolved again by the position it leads to.
     */
    fun withCandidate(board: Board, player: Int, c: Candidate): CheckerAnalysis {
        fun positionAfter(m: Move): Board = board.applyMove(player, m)
        val targetPosition = positionAfter(c.move)
        // The played position is captured before filtering because the played entry may be removed
        // or shifted; it is null when playedIndex is out of range, and then the old index is kept.
        val playedPosition = candidates.getOrNull(playedIndex)?.let { positionAfter(it.move) }
        // Boards are compared rather than moves, so different moves that reach the same position
        // count as duplicates.
        val others = candidates.filter {
            positionAfter(it.move) != targetPosition
        }
        // Keep equities sorted within the leading block of the same ply:
        // slot it just before the first weaker one.
        val firstDeeper = others.indexOfFirst {
            it.plies != c.plies
        }.let { if (it < 0) others.size else it }
        // Example: equities [0.3, 0.1] at c's plies and c.equity 0.2 give firstWeaker 1 and the
        // list [0.3, 0.2, 0.1].
        val firstWeaker = others.take(firstDeeper).indexOfFirst {
            it.equity < c.equity
        }.let { if (it < 0) firstDeeper else it }
        val added = (others.take(firstWeaker) + c + others.drop(firstWeaker))
        // worstEquity can only fall here, so dropping a replaced duplicate never raises it.
        return copy(
            candidates = added,
            playedIndex = playedPosition?.let { position ->
                added.indexOfFirst {
                    positionAfter(it.move) == position
                }
            } ?: playedIndex,
            playedEquity = if (playedPosition == targetPosition) c.equity else playedEquity,
            bestEquity = added[0].equity,
            worstEquity = minOf(worstEquity, c.equity),
        )
    }

    /**
     * Worth a detailed look: several legal moves, and the choice actually
     * matters (equity spread above rounding noise). Forced or trivial moves
     * never count, however large the error.
     */
    val isDecision get(): Boolean =
        legalMoves > 1 && bestEquity - worstEquity >= 0.001f
}
