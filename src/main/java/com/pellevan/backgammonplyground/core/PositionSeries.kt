/*
 * Turns pasted position ids into study items and builds the labels shown for them. read splits the
 * text into non-blank lines and builds each item through item. When a played-move list lines up
 * with those lines, it attaches the matching legal move found by playedMove. line then labels an
 * item, using score to order the match score by which side decides.
 */
package com.pellevan.backgammonplyground.core

/** Reads position ids, one per non-blank line, into study items. Lines that fail to
 *  parse are counted in [Preview.skipped] instead of failing the whole batch. */
object PositionSeries {

    /**
     * bottomDecides is true when side 0 makes the decision; played holds a generated legal move,
     * never the raw encoded text.
     */
    class Item(val position: StudyPosition, val bottomDecides: Boolean, val played: Move? = null)

    class Preview(val items: List<Item>, val skipped: Int) {
        /** The match length shared by all items, or null if they differ. */
        val matchLength: Int? get() = items.map { it.position.setup.matchLength }.distinct().singleOrNull()
        /** Number of items carrying the move actually played. */
        val withPlayed: Int get() = items.count { it.played != null }
    }

    fun read(text: String, beavers: Boolean = false, played: List<String>? = null): Preview {
        var skipped = 0
        // Played moves are aligned with the id lines by index, and only used when
        // there is exactly one per line. A move that doesn't resolve drops only itself.
        val ids = text.lines().filter { it.isNotBlank() }
        val moves = played?.takeIf { it.size == ids.size }
        val items = ids.mapIndexedNotNull { i, id ->
            val item = runCatching { item(id, beavers) }.getOrNull()
            if (item == null) { skipped++; return@mapIndexedNotNull null }
            val move = moves?.getOrNull(i)?.let { playedMove(it, item.position) }
            if (move == null) item else Item(item.position, item.bottomDecides, move)
        }
        return Preview(items, skipped)
    }

    /** The legal move from [p] that reaches the same board as the encoded move [text],
     *  or null if there are no dice, the text doesn't parse or no legal move matches. */
    fun playedMove(text: String, p: StudyPosition): Move? {
        if (text.isBlank()) return null
        val d = p.dice ?: return null
        val move = runCatching {
            // Encoded points are 1-based; each step is shifted to the 0-based points the board
            // uses.
            Move(MatImport.steps(text).map { (f, t) -> Step(f - 1, t - 1) })
        }.getOrNull() ?: return null
        // Matching compares resulting boards, not steps, so the same move written in another order
        // or split still finds its generated twin; empty generated moves are never returned.
        val target = runCatching { p.board.applyMove(0, move) }.getOrNull() ?: return null
        return MoveGenerator.legalMoves(p.board, 0, d.d1, d.d2)
            .firstOrNull { !it.isEmpty() && runCatching { p.board.applyMove(0, it) }.getOrNull() == target }
    }

    fun item(line: String, beavers: Boolean = false): Item {
        val setup = PositionIds.parse(line)
        // With a cube offered, the opponent of the player on roll decides.
        val decider = if (setup.doubled) Player.other(setup.onRoll) else setup.onRoll
        // For example, side 0 on roll with a cube offered gives decider 1, so bottomDecides is
        // false.
        return Item(StudyPosition.parse(line, beavers), decider == 0)
    }

    /** The XGID of [p]'s setup, carrying [p]'s own doubled flag. */
    fun analyzeId(p: StudyPosition): String = PositionIds.toXgid(p.setup.copy(doubled = p.doubled))

    /** The setup's score as a pair, swapped unless the bottom player decides. */
    fun score(p: StudyPosition, bottomDecides: Boolean): Pair<Int, Int> =
        p.setup.score.let { if (bottomDecides) it[0] to it[1] else it[1] to it[0] }

    /** The line label: a bare number when not from a match, the full context otherwise. */
    fun line(number: Int, p: StudyPosition, bottomDecides: Boolean, fromMatch: Boolean,
             bottomName: String, topName: String): String {
        if (!fromMatch) return "$number"
        val bottom = bottomName.ifBlank { "Bottom" }
        val top = topName.ifBlank { "Top" }
        val who = if (bottomDecides) bottom else top
        // Dice are checked first, so a position with dice reads as a move to play even if doubled
        // is also set.
        val action = when {
            p.dice != null -> "$who to play"
            p.doubled      -> "$who to take or pass"
            else           -> "$who's cube decision"
        }
        val length = p.setup.matchLength
        // A match length of 0 means no match; otherwise number 3 with dice, bottomDecides and
        // score 2-4 in a 7-point match gives "3 · Bottom to play · Bottom 2, Top 4 (7 pt)".
        val match = if (length > 0) {
            val (b, t) = score(p, bottomDecides)
            " · $bottom $b, $top $t ($length pt)"
        } else " · unlimited"
        return "$number · $action$match"
    }
}
