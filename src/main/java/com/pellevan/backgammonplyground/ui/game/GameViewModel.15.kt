/*
 * Keeps the game screen's UI state in a state flow and refreshes parts of it from the repository.
 * The game-over card is rebuilt from the finished game and the match report, swapping in analyzed
 * performance and mistake counts. The pending-analysis count adds the pending decisions of queued
 * game records to the live game's moves not yet analyzed, estimates time left from a measured
 * per-move time, then republishes the work. Both updates check the match id again inside the state
 * update, so a card for another match is left unchanged.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.Resignation
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.LinkedHashSet

class GameViewModel : ViewModel() {

    internal lateinit var repo: Repository
    /**
     * Every screen change goes through update on this flow. Like the other lateinit fields, it
     * must be assigned before any method runs.
     */
    internal lateinit var _state: MutableStateFlow<GameUiState>
    private lateinit var state: StateFlow<GameUiState>
    /**
     * Queued game records; only those whose match id equals the counted match add to the pending
     * total.
     */
    private lateinit var pendingGames: LinkedHashSet<GameKey>

    /** Live-game moves analyzed this session, keyed (gameNumber, decisionIndex). */
    private lateinit var analyzedNow: HashMap<Pair<Int, Int>, DecisionRecord>
    /**
     * Measured milliseconds per analyzed move; 0 means no measurement yet, so no time estimate is
     * given.
     */
    private var analysisMillis = 0.0

    /** Match id whose live analysis was stopped: its live moves aren't
     *  counted as pending. */
    internal var stoppedLive: Long? = null

    companion object {
        /** Describes what resigning with [type] gives away, with its points. */
        fun resignText(type: WinType, m: MatchState): String {
            // Points come from Resignation.result for player index 0, using the game's cube and
            // the match rules.
            val points = Resignation.result(0, type, m.game.cube, m.rules).points
            val what = when (type) {
                WinType.SINGLE -> "a single game"
                WinType.GAMMON -> "a gammon"
                WinType.BACKGAMMON -> "a backgammon"
            }
            // A points value of 2 with GAMMON gives "a gammon (2 points)", and 1 with SINGLE gives
            // "a single game (1 point)".
            return "$what ($points point${if (points > 1) "s" else ""})"
        }
    }

    /** Re-read the finished game and flip the over card to analyzed numbers
     *  (and the match's record). */
    private suspend fun refreshGameOver(
        matchId: Long,
        number: Int,
        game: GameState,
        matchLength: Int
    ) {
        // Returns early when there is no card or the card belongs to another match.
        val ctx = _state.value.gameOver?.takeIf { it.matchId == matchId } ?: return
        // A summary is built only while the card still shows this game; otherwise the card's
        // performance and mistake values are kept.
        val summary = if (ctx.gameNumber == number) Summaries.of(game, matchLength) else null
        // "Mistakes" counts this game only; after a match the chip gets the
        // match-wide count from its own record pass.
        val factor = XgRules.errorFactor(matchLength)
        // Counts player 0's non-automatic decisions whose scored error, scaled by the match-length
        // factor, reaches ERROR severity. A missing scored error counts as 0.
        val gameMistakes = summary?.let {
            game.decisions.count {
                it.player == 0 && !it.auto &&
                    XgRules.severity((it.scoredError ?: 0f) * factor)
                        .atLeast(Severity.ERROR)
            }
        } ?: ctx.mistakes
        // Outside an after-match card these values are unused, because mistakes then takes the
        // game count.
        val (matchMistakes, jumpTo) = if (ctx.afterMatch) repo.humanMistakes(matchId) else 0 to null
        // A failed read keeps the card's current match record.
        val matchRecord = runCatching {
            repo.matchReport(matchId)
        }.getOrNull()
        _state.update { st ->
            val c = st.gameOver?.takeIf { it.matchId == matchId } ?: return@update st
            st.copy(
                gameOver = c.copy(
                    gamePerformance = summary?.performance?.get(0) ?: c.gamePerformance,
                    cpuPerformance = summary?.performance?.get(1) ?: c.cpuPerformance,
                    match = matchRecord ?: c.match,
                    mistakes = if (c.afterMatch) matchMistakes else gameMistakes,
                    // After a match the panel jumps to its first mistake.
                    reviewGame = if (c.afterMatch) jumpTo ?: c.reviewGame else c.reviewGame
                )
            )
        }
    }

    /** Undelivered analysis for this match: pending decisions in its queued
     *  game records, plus the loaded live game's pending moves not analyzed
     *  this session (unless its analysis is stopped or the game is over).
     *  The estimated time left follows from the measured per-move time.
     *  [publishWork] then republishes the pending work. */
    private suspend fun updateAnalysisLeft() {
        val st0 = _state.value
        // The match this count is for: the game-over card's, else the loaded one.
        val matchId = st0.gameOver?.matchId ?: st0.match?.id
        var left = 0
        matchId?.let { mid ->
            for (k in pendingGames.filter { it.matchId == mid }) {
                // A missing saved record adds nothing to the count.
                val saved = repo.savedGame(k.matchId, k.number)?.second
                left += (saved?.decisions?.count { d -> d.pending } ?: 0)
            }
            if (stoppedLive != matchId) {
                // The loaded live game's moves still pending and not yet
                // analyzed this session.
                st0.match?.let { m ->
                    if (m.id == mid && m.game.phase != Phase.OVER) left += m.game.decisions.indices
                        .count { i ->
                            val d = m.game.decisions[i]
                            // The key pairs the game number with the decision's index, which is
                            // the same form that analyzedNow uses.
                            d.pending && (m.gameNumber to i) !in analyzedNow
                        }
                }
            }
        }
        _state.update {
            it.copy(
                analysisLeft = left,
                // Only a measured per-move time gives an estimate; none otherwise.
                analysisLeftMillis = if (left > 0 && analysisMillis > 0)
                    (left * analysisMillis).toLong() else null
            )
        }
        // This runs only after the new count is in the state.
        publishWork()
    }

}
