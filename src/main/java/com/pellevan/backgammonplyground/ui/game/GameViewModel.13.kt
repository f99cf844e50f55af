/*
 * Holds the game screen's state and chooses the next decision for background analysis. nextPending
 * works through the queued saved games in insertion order, reading each one from the repository.
 * Once that queue is empty it falls back to the live match in _state. analysisSummary turns one
 * decision's checker or cube analysis into a single line of text.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.Repository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

@StabilityInferred(parameters = 0)
class GameViewModel(private val repo: Repository) : ViewModel() {

    private val _state = MutableStateFlow(GameUiState())

    /** Saved games that still hold decisions waiting for analysis. */
    private val pendingGames = LinkedHashSet<GameKey>()

    /** Decisions of the live match analyzed in this session, keyed by (game number, decision index). */
    private val analyzedNow = HashMap<Pair<Int, Int>, DecisionRecord>()

    /** Id of the live match whose background analysis was stopped, if any. */
    private var stoppedLive: Long? = null

    /**
     * Finds the next decision to analyze: first from the queued saved games (dropping those
     * with nothing left), then from the live match.
     */
    private suspend fun nextPending(): PendingDecision? {
        while (pendingGames.isNotEmpty()) {
            val key = pendingGames.first()
            val saved = repo.savedGame(key.matchId, key.number)
            // A game with no pending decision gives -1 from indexOfFirst, and a game that cannot
            // be loaded also becomes -1, so both reach the removal below.
            val i = saved?.second?.decisions?.indexOfFirst { it.pending } ?: -1
            // The match is loaded only when a pending decision exists.
            val match = if (i >= 0) repo.match(key.matchId) else null
            if (saved != null && match != null && i >= 0) {
                return PendingDecision(
                    key.matchId, key.number, i, saved.second.decisions[i], match.length,
                    match.jacoby, match.cpuLevel, true, match.blundersBoth,
                )
            }
            // Removing the key on every miss is what ends the loop, so games that cannot be loaded
            // are dropped too.
            pendingGames.remove(key)
        }
        val m = _state.value.match ?: return null
        if (m.id == stoppedLive) return null
        if (m.game.phase == Phase.OVER) return null
        val i = m.game.decisions.indices.firstOrNull {
            // Decisions already recorded this session are skipped even while they are still
            // flagged pending.
            m.game.decisions[it].pending && !analyzedNow.containsKey(m.gameNumber to it)
        } ?: return null
        return PendingDecision(
            m.id, m.gameNumber, i, m.game.decisions[i], m.rules.length,
            m.rules.jacoby, m.opponentKey, false,
        )
    }

    private fun analysisSummary(d: DecisionRecord): String {
        val c = d.checker
        if (c != null) {
            // The top depth is the largest candidate ply, or c.plies when there are no candidates.
            val top = c.candidates.maxOfOrNull { it.plies } ?: c.plies
            val sorted = c.candidates.sortedByDescending { it.equity }
            val gap = if (sorted.size > 1) {
                // For equities 0.120 and 0.085 this gives "0.0350", and Locale.US keeps the
                // decimal point a dot.
                String.format(Locale.US, "%.4f", sorted[0].equity - sorted[1].equity)
            } else {
                "-"
            }
            return "${c.label}, ${c.candidates.count { it.plies == top }} of ${c.legalMoves} plays at the top depth, " +
                "gap to the second $gap, gap setting ${settings.gamesGap}, only close: ${settings.gamesOnErrorsOnly}"
        }
        // Without checker analysis, the cube label is used, else "no analysis".
        return d.cubeEval?.label ?: "no analysis"
    }
}
