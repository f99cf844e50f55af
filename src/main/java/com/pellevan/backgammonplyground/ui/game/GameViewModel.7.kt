/*
 * Holds the game screen's UI state in a MutableStateFlow and handles the end of each game against
 * the repository. handleGameOver takes the played match through withAnalyzed, saves the game, then
 * either drops its pending analysis (when the match is the one in stoppedLive) or queues it in
 * pendingGames. It then advances the match, saves or closes it, and stores it in pendingNext.
 * Last, it either calls nextGame at once or publishes a GameOverInfo.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Resignation
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.AnalysisTiming
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.data.TrainingMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@StabilityInferred(parameters = 0)
class GameViewModel(internal val repo: Repository) : ViewModel() {
    internal val _state: MutableStateFlow<GameUiState> = MutableStateFlow(GameUiState())
    private var pendingNext: MatchState? = null
    private var retry: Retry? = null
    private val pendingGames = LinkedHashSet<GameKey>()
    /**
     * Keyed by a pair whose first element is the game number, so one game's entries can be removed
     * together.
     */
    private val analyzedNow = HashMap<Pair<Int, Int>, DecisionRecord>()
    internal var stoppedLive: Long? = null

    companion object {
        /**
         * Builds the resign label from Resignation.result's points. For GAMMON worth 4 it gives "a
         * gammon (4 points)". For SINGLE worth 1 it gives "a single game (1 point)", because the
         * plural "s" is added only above 1.
         */
        fun resignText(type: WinType, m: MatchState): String {
            val r = Resignation.result(0, type, m.game.cube, m.rules)
            val what = when (type) {
                WinType.SINGLE -> "a single game"
                WinType.GAMMON -> "a gammon"
                WinType.BACKGAMMON -> "a backgammon"
            }
            return "$what (${r.points} point${if (r.points > 1) "s" else ""})"
        }
    }

    /** Saves the finished game, queues or drops its pending analysis and publishes the game-over state. */
    private suspend fun handleGameOver(played: MatchState) {
        retry = null
        val m = withAnalyzed(played)
        // Forget the live analyses of the game just finished
        analyzedNow.keys.removeAll { it.first == m.gameNumber }
        val summary = Summaries.of(m.game, m.rules.length)
        // Each human decision's scoredError is multiplied by this length-based factor before its
        // severity is graded. A missing scoredError counts as 0.
        val factor = XgRules.errorFactor(m.rules.length)
        // Human, non-automatic decisions scored as an error or worse
        val mistakes = m.game.decisions.count { d ->
            d.player == 0 && !d.auto &&
                XgRules.severity((d.scoredError ?: 0f) * factor).atLeast(Severity.ERROR)
        }
        repo.saveFinishedGame(m, summary)
        // Runs after saveFinishedGame. Pending analysis for the stopped match is discarded and
        // only logged. Any other game with pending decisions is queued instead.
        if (m.id == stoppedLive && m.game.decisions.any { it.pending }) {
            val dropped = repo.dropPending(m.id)
            AppLog.i(
                "Background analysis: game ${m.gameNumber} of the stopped match saved with " +
                    "$dropped decisions unanalyzed"
            )
        } else if (m.game.decisions.any { it.pending }) {
            // Adding the same game key again leaves one entry, and queued games keep the order
            // they were added in.
            pendingGames.add(GameKey(m.id, m.gameNumber))
            startBackgroundAnalysis()
        }

        val next = m.finishGame()
        // A finished match is closed and the current slot cleared. Otherwise the next game's state
        // becomes the saved current match.
        if (next.isOver) {
            repo.finishMatch(next)
            repo.clearCurrent()
        } else {
            repo.saveCurrent(next)
        }
        pendingNext = next

        // Mid-match, with summaries off, no GameOverInfo is published. The flow goes straight to
        // nextGame.
        if (!next.isOver && !settings.gameSummary) {
            _state.update { it.copy(pendingHint = null) }
            nextGame()
            return
        }

        val afterGame = settings.trainingMode == TrainingMode.AFTER_GAME && next.isOver
        // In after-game training at match end, the count covers the whole match from the
        // repository. Otherwise it is this game's count.
        val (matchMistakes, firstMistake) = if (afterGame) repo.humanMistakes(m.id) else 0 to null
        // If matchReport throws, the report is null and the game-over screen is still shown.
        val report = runCatching { repo.matchReport(m.id) }.getOrNull()

        // Mid-match only this game counts; a finished match lists every game with marked decisions
        val markedGames = if (!next.isOver) {
            // For example, game 3 with 2 marked decisions gives [(3, 2)]. With none marked the
            // list is empty, so the total is 0 and the first marked game falls back to
            // m.gameNumber.
            listOf(m.gameNumber to m.game.marked.size).filter { it.second > 0 }
        } else {
            repo.games(m.id)
                .filter { it.second.marked.isNotEmpty() }
                .map { it.first.number to it.second.marked.size }
        }

        _state.update {
            it.copy(
                gameOver = GameOverInfo(
                    m.game.result!!,
                    summary.performance[0],
                    summary.performance[1],
                    next.score,
                    next.isOver,
                    next.winner,
                    m.rules.isMoney,
                    m.id,
                    m.gameNumber,
                    m.rules.length,
                    report,
                    if (afterGame) matchMistakes else mistakes,
                    afterGame,
                    firstMistake ?: m.gameNumber,
                    settings.quietPlay && settings.analysisTiming == AnalysisTiming.NONE,
                    markedGames.sumOf { g -> g.second },
                    markedGames.firstOrNull()?.first ?: m.gameNumber
                ),
                pendingHint = null
            )
        }
        updateAnalysisLeft()
    }
}
