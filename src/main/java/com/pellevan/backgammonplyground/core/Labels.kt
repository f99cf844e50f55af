/*
 * Turns a decision record, or a move without engine analysis, into a set of label keys, and
 * handles those keys for display, sorting, filtering and storage. Both `of` overloads feed
 * `compute`, which adds labels in fixed stages: phase, board texture, match context, graded error,
 * situation, missed chances and contact patterns. The analysed overload then adds the luck and
 * side labels. `group` and `title` classify every key string, and `sorted`, `matches`,
 * `folderName` and `encode` all build on that grouping. The object holds only constants, so no
 * call depends on an earlier one.
 */
package com.pellevan.backgammonplyground.core

/**
 * The one place that turns a [DecisionRecord] into its descriptive labels.
 *
 * Keys are the enum name for built-in signals, `my:<name>` for a user tag, and
 * `id:<tag>` for a session tag.
 */
object Labels {
    /**
     * Luck threshold used by the analysed `of`: luck of 0.1 or more adds LUCKY, and luck of -0.1
     * or less adds UNLUCKY.
     */
    const val LUCKY = 0.1f
    const val VERY_LUCKY = 0.25f
    private const val MY = "my:"
    private const val ID = "id:"

    /** Session-tag criterion key. `tag` is trimmed and upper-cased. */
    fun idKey(tag: String) = ID + tag.trim().uppercase()
    fun isId(key: String) = key.startsWith(ID)

    /** A user-tag key from a (possibly new) tag name. */
    fun myKey(name: String) = MY + name.trim()
    fun isMine(key: String) = key.startsWith(MY)

    /** Is this key one of the trend labels? False for `my:`/`id:` labels. */
    fun isTrend(key: String) = auto(key)?.group == LabelGroup.TREND

    /**
     * The trend signal: how the error moved from [before] to [error].
     * Null when either error is unknown. [right] turns an unchanged error
     * into a compliment.
     */
    fun trend(before: Float?, error: Float?, right: Boolean = false): AutoLabel? {
        if (before == null || error == null) return null
        return when {
            // A dead band of 0.0005 around the old error counts as unchanged. With before 0.050
            // and error 0.0504, neither branch fires, so the result is WELL_DONE when `right` is
            // true and SAME otherwise.
            error < before - 0.0005f -> AutoLabel.IMPROVED
            error > before + 0.0005f -> AutoLabel.WORSE
            right -> AutoLabel.WELL_DONE
            else -> AutoLabel.SAME
        }
    }

    /** Built-in label for a key, or null (a `my:` tag, or an unknown key). */
    fun auto(key: String): AutoLabel? = AutoLabel.entries.firstOrNull { it.name == key }

    /** Chip / folder-segment text — strips the prefix from user tags, `#` for session tags. */
    fun title(key: String): String = when {
        // "id:AB" gives "#AB" and "my:foo" gives "foo". An unprefixed key that is not an enum name
        // is returned unchanged.
        isId(key) -> "#" + key.removePrefix(ID)
        else -> auto(key)?.title ?: key.removePrefix(MY)
    }

    fun group(key: String): LabelGroup = when {
        // Any key that is neither `id:` nor built-in falls into MINE, including unknown unprefixed
        // keys.
        isId(key) -> LabelGroup.ID
        else -> auto(key)?.group ?: LabelGroup.MINE
    }

    /** Deterministic display order: by group, then built-in order, then title
     *  (user tags compare alphabetically). */
    fun sorted(keys: Collection<String>): List<String> = keys.sortedWith(
        compareBy({ group(it).ordinal }, { auto(it)?.ordinal ?: Int.MAX_VALUE }, { title(it).lowercase() })
    )

    /**
     * Selection rule: different GROUPS combine AND (narrowing), labels WITHIN
     * a group combine OR (broadening). Empty filter matches everything.
     */
    fun matches(labels: Set<String>, filter: Set<String>): Boolean =
        filter.groupBy { group(it) }.values.all { keys -> keys.any { it in labels } }

    /** Like [matches], except the groups flagged `allOf` require EVERY one of
     *  their keys. */
    fun matchesAll(labels: Set<String>, filter: Set<String>): Boolean =
        filter.groupBy { group(it) }.all { (g, keys) ->
            if (g.allOf) keys.all { it in labels } else keys.any { it in labels }
        }

    /** The chosen labels' titles: groups joined with " · ", labels within a
     *  group joined with " or ". */
    fun folderName(filter: Set<String>): String =
        if (filter.isEmpty()) "All blunders"
        else sorted(filter).groupBy { group(it) }
            .values.joinToString(" · ") { keys -> keys.joinToString(" or ") { title(it) } }

    /** Deterministic, order-independent encoding for storage (newline-joined sorted keys). */
    fun encode(filter: Set<String>): String = sorted(filter).joinToString("\n")
    /**
     * Reverses `encode`. Blank lines are dropped, so empty text decodes to an empty set.
     */
    fun decode(text: String): Set<String> = text.split('\n').filter { it.isNotBlank() }.toSet()

    /**
     * Labels for an analyzed decision. The error is the scored error (or the
     * plain error) scaled by `XgRules.errorFactor(matchLength)`.
     * @param opponent null → no side label; true/false → OPPONENTS/MINE.
     */
    fun of(
        d: DecisionRecord,
        matchLength: Int,
        opponent: Boolean?,
    ): Set<AutoLabel> {
        // Probabilities come from the top-ranked checker candidate when there is one, otherwise
        // from the cube evaluation.
        val probs = d.checker?.candidates?.firstOrNull()?.probs ?: d.cubeEval?.probs
        // `scoredError` is preferred over `error`, and the result is scaled by the match-length
        // factor before grading.
        val adj = (d.scoredError ?: d.error)?.let { it * XgRules.errorFactor(matchLength) }
        val best = d.checker?.candidates?.firstOrNull()?.move
        // Both the played move and the best move are passed, so HIT is added if either of them
        // hits.
        val labels = compute(
            d.board, d.player, d.kind, matchLength, d.score, d.crawford,
            listOfNotNull(d.move, best), probs, adj, played = d.reviewMove,
            analysis = d.checker, factor = XgRules.errorFactor(matchLength),
        )
        // Luck bands at ±LUCKY.
        d.luck?.let {
            // The bounds are inclusive. Luck strictly between -0.1 and 0.1 adds neither label.
            when {
                it >= Labels.LUCKY -> labels += AutoLabel.LUCKY
                it <= -Labels.LUCKY -> labels += AutoLabel.UNLUCKY
            }
        }
        // A null `opponent` leaves the result without either side label.
        when (opponent) {
            true -> labels += AutoLabel.OPPONENTS
            false -> labels += AutoLabel.MINE
            null -> {}
        }
        return labels
    }

    /** Labels for a move without engine analysis. */
    fun of(
        board: Board,
        cubeDecision: Boolean,
        doubled: Boolean,
        matchLength: Int,
        score: List<Int>,
        crawford: Boolean,
        moves: List<Move>,
        probs: List<Float>?,
    ): Set<AutoLabel> = compute(
        board, player = 0,
        kind = when {
            // A non-cube decision is CHECKER. For a cube decision, `doubled` selects TAKE and
            // otherwise DOUBLE. With a null error, no skill or missed-chance labels can be added.
            !cubeDecision -> DecisionKind.CHECKER
            doubled -> DecisionKind.TAKE
            else -> DecisionKind.DOUBLE
        },
        matchLength, score, crawford, moves, probs, error = null,
    )

    /**
     * Returns a mutable set so the analysed `of` can append luck and side labels afterwards.
     */
    private fun compute(
        board: Board,
        player: Int,
        kind: DecisionKind,
        matchLength: Int,
        score: List<Int>,
        crawford: Boolean,
        moves: List<Move>,
        probs: List<Float>?,
        error: Float?,
        played: Move? = null,
        analysis: CheckerAnalysis? = null,
        factor: Float = 1f,
    ): MutableSet<AutoLabel> {
        val out = mutableSetOf<AutoLabel>()
        val opp = Player.other(player)

        // 1 — phase
        if (kind != DecisionKind.CHECKER) {
            out += AutoLabel.CUBE
            // A cube decision always gets CUBE plus exactly one side label, chosen by
            // `isResponse`.
            out += if (kind.isResponse) AutoLabel.TAKE_SIDE else AutoLabel.DOUBLE_SIDE
        } else out += AutoLabel.CHECKER

        // 2 — board texture
        val race = board.isRace()
        out += if (race) AutoLabel.RACE else AutoLabel.CONTACT
        // Only the deciding player's checkers are tested for being all home.
        if (board.allHome(player)) out += AutoLabel.BEAR_OFF

        // 3 — match context
        if (matchLength == 0) {
            out += AutoLabel.MONEY
        } else {
            out += AutoLabel.MATCH
            // A match game may add one more label, or none if the score is not near the end.
            matchGameLabel(matchLength, score, crawford)?.let { out += it }
        }

        // 4 — skill, graded on the given (adjusted) error
        if (error != null) {
            // `when` stops at the first match, so BLUNDER and ERROR never appear together.
            when {
                XgRules.severity(error).atLeast(Severity.BLUNDER) -> out += AutoLabel.BLUNDER
                XgRules.severity(error).atLeast(Severity.ERROR) -> out += AutoLabel.ERROR
            }
        }

        // 5 — situation (opening = both pip counts still high)
        if (board.pipCount(player) >= 145 && board.pipCount(opp) >= 145) out += AutoLabel.OPENING
        // Indexes 1 and 3 are read only when the list has at least five entries. A shorter or null
        // list skips the check.
        if (probs != null && probs.size >= 5 && (probs[1] >= 0.20f || probs[3] >= 0.20f))
            out += AutoLabel.GAMMONISH
        if (board.bar(player) > 0) out += AutoLabel.ON_THE_BAR
        // HIT = any of the given moves hits
        if (kind == DecisionKind.CHECKER && moves.any { hits(board, player, it) })
            out += AutoLabel.HIT

        // 6 — missed opportunity: only for a checker play whose error is at
        // least a BLUNDER
        if (kind == DecisionKind.CHECKER && played != null && analysis != null && error != null
            && XgRules.severity(error).atLeast(Severity.BLUNDER)
        ) {
            // Each test requires the error to be at least a BLUNDER. The three checks are
            // independent, so one play can miss several features at once.
            if (missed(analysis, played, factor) { hits(board, player, it) }) out += AutoLabel.MISSED_HIT
            if (missed(analysis, played, factor) { makesPoint(board, player, it) }) out += AutoLabel.MISSED_POINT
            if (missed(analysis, played, factor) { runs(it) }) out += AutoLabel.MISSED_RUNNING
        }

        // 7 — patterns (contact positions only)
        if (!race) {
            // Both sides need a run of four or more consecutive made points, as measured by
            // `prime`.
            if (prime(board, player) >= 4 && prime(board, opp) >= 4) out += AutoLabel.PRIME_VS_PRIME
            for (side in listOf(player, opp)) {
                // A positive value means this side has more pips left. For example, 160 against
                // 100 gives 60.
                val behind = board.pipCount(side) - board.pipCount(Player.other(side))
                // Counts made points among indexes 18 to 23 for this side.
                val backPoints = (18..23).count { board.count(side, it) >= 2 }
                when {
                    // BACKGAME wins over HOLDING because `when` stops at the first match. Both
                    // sides are checked, and the set keeps each label once.
                    backPoints >= 2 && behind >= 50 -> out += AutoLabel.BACKGAME
                    backPoints <= 1 && behind >= 10 &&
                        listOf(17, 19, 20, 21).any { board.count(side, it) >= 2 } ->
                        out += AutoLabel.HOLDING
                }
            }
        }
        return out
    }

    /** The match-phase label for one game, or null for money play. */
    fun matchGameLabel(matchLength: Int, score: List<Int>, crawford: Boolean): AutoLabel? = when {
        // Crawford is tested first and DMP before POST_CRAWFORD, because a DMP score also
        // satisfies `any`. In a 5-point match, [4,4] gives DMP and [4,2] gives POST_CRAWFORD.
        matchLength <= 0 -> null
        crawford -> AutoLabel.CRAWFORD
        // Both sides one point away: double match point.
        score.all { it == matchLength - 1 } -> AutoLabel.DMP
        score.any { it == matchLength - 1 } -> AutoLabel.POST_CRAWFORD
        else -> null
    }

    /**
     * Replaces POST_CRAWFORD with DMP when the score is actually double match
     * point; other labels are kept.
     */
    fun withDmp(labels: Set<String>, matchLength: Int, score: List<Int>, crawford: Boolean): Set<String> =
        if ("POST_CRAWFORD" in labels && matchGameLabel(matchLength, score, crawford) == AutoLabel.DMP)
            /**
             * For example, {"POST_CRAWFORD","RACE"} at a score of [4,4] in a 5-point match becomes
             * {"RACE","DMP"}.
             */
            labels - "POST_CRAWFORD" + "DMP"
        else labels

    /**
     * Missed = the best analyzed move does [does], the PLAYED move doesn't, and
     * every alternative that doesn't is at least an [Severity.ERROR] measured
     * from the best.
     */
    private fun missed(
        analysis: CheckerAnalysis,
        played: Move,
        factor: Float,
        does: (Move) -> Boolean,
    ): Boolean {
        // With no candidates there is no best move, so nothing counts as missed.
        val best = analysis.candidates.firstOrNull() ?: return false
        // The best move must have the feature and the played move must lack it.
        if (!does(best.move) || does(played)) return false
        // Fails if any candidate without the feature is within ERROR of the best. With factor 1,
        // best equity 0.50 and such a candidate at 0.45, the 0.05 gap is graded. If that gap is
        // below ERROR, the result is false.
        return analysis.candidates.none { c ->
            !does(c.move) && !XgRules.severity((best.equity - c.equity) * factor).atLeast(Severity.ERROR)
        }
    }

    /** Does the move end up with a made point it lacked before? */
    private fun makesPoint(board: Board, player: Int, move: Move): Boolean {
        // Compares every point before and after the whole move, so a point that was already made
        // does not count.
        val after = board.applyMove(player, move)
        return (0..23).any { board.count(player, it) < 2 && after.count(player, it) >= 2 }
    }

    /**
     * True when any step leaves indexes 18 to 23 for an index below 18.
     */
    private fun runs(move: Move): Boolean = move.steps.any { it.from in 18..23 && it.to < 18 }

    private fun hits(board: Board, player: Int, move: Move): Boolean {
        // Steps are applied one at a time, so each hit test sees the board left by the earlier
        // steps of the same move.
        var b = board
        for (s in move.steps) {
            if (b.isHit(player, s)) return true
            b = b.applyStep(player, s)
        }
        return false
    }

    /** Longest run of consecutive points with ≥2 checkers. */
    private fun prime(board: Board, player: Int): Int {
        var best = 0
        var run = 0
        for (i in 0..23) {
            // The run resets on any point with fewer than two checkers. Made points at 5, 6 and 7
            // followed by an unmade 8 give 3.
            run = if (board.count(player, i) >= 2) run + 1 else 0
            best = maxOf(best, run)
        }
        return best
    }
}

// Recasts a player-1 record as player 0's: board sides swap, any cube owner but -1 flips, and the
// score list reverses; player-0 records come back as they are.
/** The record as seen by player 0: board sides, cube owner and score are swapped. */
fun DecisionRecord.turned(): DecisionRecord {
    if (player == 0) return this

    val swapped = Board.fromSides(
        IntArray(25) { board.count(1, it) },
        IntArray(25) { board.count(0, it) },
    )
    return copy(
        player = 0,
        board = swapped,
        cube = if (cube.owner == -1) cube else cube.copy(owner = Player.other(cube.owner)),
        score = score.reversed(),
    )
}
