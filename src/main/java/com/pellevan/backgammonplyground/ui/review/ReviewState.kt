/*
 * Holds the immutable screen state for reviewing a recorded match: the loaded games, the selected
 * game and decision, the filter, and the display options. Derived properties build the visible
 * decision list for the selected game. They hide trivial no-double decisions, then apply either
 * "only marks" or the filter. [position] indexes into that filtered list. Navigation makes copies
 * of this state for other games to search for stops, and never changes the current state.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings

data class ReviewState(
    val loading: Boolean = true,
    val match: MatchEntity? = null,
    val games: List<Pair<GameEntity, GameState>> = emptyList(),
    val gameIndex: Int = 0,
    val filter: ReviewFilter? = ReviewFilter.ALL,
    val hasMarks: Boolean = false,
    val marked: Boolean = false,
    /** 0-based position within the *filtered* decision list. */
    val position: Int = 0,
    val candidate: Int? = null,
    /** Board visualization mode. */
    val view: ReviewView = ReviewView.ARROWS,
    val collapsed: Boolean = false,
    val settings: Settings = Settings(),
    val library: Set<Pair<String, Boolean>> = emptySet(),
    val goingIn: Set<Pair<Int, Int>> = emptySet(),
    val cubeShown: Boolean = false,
    val turnCube: TurnCube? = null,
    val progress: Pair<Int, Int>? = null,
    val message: String? = null
) {
    /**
     * When no match is loaded, the length used is 0.
     */
    val factor: Float get() = XgRules.errorFactor(match?.length ?: 0)
    val game: GameState? get() = games.getOrNull(gameIndex)?.second

    /** Decisions to display: uncounted no-double decisions with near-zero
     *  error are hidden unless starred. "Only marks" narrows further to
     *  starred positions. */
    val decisions: List<IndexedValue<DecisionRecord>>
        get() {
            val marked = game?.marked ?: emptySet()
            // A decision is dropped only if it is unstarred, is NO_DOUBLE, is not counted, and has
            // an error below 0.0005. A null error counts as 0. IndexedValue keeps the original
            // index into the game's decision list, which is the index the marked set uses.
            val indexed = game?.decisions?.withIndex()?.filterNot { (i, d) ->
                i !in marked && d.kind == DecisionKind.NO_DOUBLE && !d.counted &&
                    (d.error ?: 0f) < 0.0005f
            } ?: return emptyList()
            // Only-marks mode takes priority over the filter.
            if (onlyMarked) return indexed.filter { it.index in marked }
            return when (filter) {
                ReviewFilter.ALL, null -> indexed
                ReviewFilter.MINE -> indexed.filter { it.value.player == 0 }
                ReviewFilter.MISTAKES -> indexed.filter {
                    // The filter uses the same rule as [isMistake].
                    it.value.player == 0 && severityOf(it.value).atLeast(Severity.ERROR)
                }
            }
        }

    /**
     * This is null when [position] lies past the end of the filtered list, for example after a
     * filter change shrinks it.
     */
    val current: DecisionRecord? get() = decisions.getOrNull(position)?.value

    /** "Only marks" is active; the filter is then ignored. */
    val onlyMarked: Boolean get() = hasMarks && marked

    /** The current position is starred. */
    val currentMarked: Boolean
        get() = hasMarks && (decisions.getOrNull(position)?.let { (game?.marked ?: emptySet()).contains(it.index) } ?: false)

    /** Severity of the scored error scaled by [factor]. */
    fun severityOf(d: DecisionRecord): Severity =
        XgRules.severity((d.scoredError ?: 0f) * factor)

    private fun isMistake(d: DecisionRecord): Boolean =
        d.player == 0 && severityOf(d).atLeast(Severity.ERROR)

    /**
     * A decision is a stop if marks are enabled, the marked toggle is on, and it is starred in
     * game [g]. Outside only-marks mode, a mistake by player 0 is also a stop. [g] is passed in
     * because the searches look at other games' marks.
     */
    private fun isStop(g: GameState?, d: IndexedValue<DecisionRecord>): Boolean =
        (hasMarks && marked && d.index in (g?.marked ?: emptySet())) ||
            (!onlyMarked && isMistake(d.value))

    /** Next/previous stop relative to the current position, crossing game
     *  boundaries. Returns (gameIndex, position). */
    fun getNextMistake(): Pair<Int, Int>? {
        val decs = decisions
        // The search starts after the current position, so the decision now shown is never
        // returned.
        for (i in (position + 1) until decs.size) {
            if (isStop(game, decs[i])) return gameIndex to i
        }
        for (g in (gameIndex + 1) until games.size) {
            // The copy switches games so the same hiding, filter, and marks rules apply to the
            // other game's decisions. Its positions index that game's filtered list.
            val other = copy(gameIndex = g, position = 0).decisions
            for (i in other.indices) {
                if (isStop(games[g].second, other[i])) return g to i
            }
        }
        return null
    }

    fun getPreviousMistake(): Pair<Int, Int>? {
        val decs = decisions
        for (i in (minOf(position, decs.size) - 1) downTo 0) {
            if (isStop(game, decs[i])) return gameIndex to i
        }
        for (g in (gameIndex - 1) downTo 0) {
            val other = copy(gameIndex = g, position = 0).decisions
            // Scanning each earlier game from its end returns the stop closest before the current
            // game.
            for (i in other.indices.reversed()) {
                if (isStop(games[g].second, other[i])) return g to i
            }
        }
        return null
    }

    /** The match uses the Crawford rule, this game isn't the Crawford game,
     *  and one side is a point away from the match length. */
    val isPostCrawford: Boolean get() {
        val m = match ?: return false
        val (entity, g) = games.getOrNull(gameIndex) ?: return false
        // For example, with length 5 and Crawford on, a non-Crawford game where either side
        // started at 4 is post-Crawford.
        return m.length > 0 && m.crawford && !g.crawford &&
            (entity.scoreBeforeHuman == m.length - 1 || entity.scoreBeforeCpu == m.length - 1)
    }
}
