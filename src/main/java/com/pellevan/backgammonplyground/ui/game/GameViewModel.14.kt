/*
 * Holds the game screen's state in a StateFlow and analyzes pending decisions in the background.
 * analyze times one engine run inside labelled coroutine contexts and falls back to the unanalyzed
 * record if the run fails. It then marks the record as no longer pending and stores it: for a live
 * match it goes into an in-memory map and the current match, and for a saved game it goes back
 * into the repository. Last, it may store the decision as a blunder.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.engine.BackgroundRun
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.GameRun
import com.pellevan.backgammonplyground.engine.SearchEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class GameViewModel(private val repo: Repository) : ViewModel() {

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state

    /**
     * Finished records for a live match, keyed by game number and decision index; analyzing the
     * same decision again replaces the earlier record.
     */
    private val analyzedNow = HashMap<Pair<Int, Int>, DecisionRecord>()
    /**
     * Smoothed analysis time in milliseconds; 0.0 marks that nothing has been timed yet.
     */
    private var analysisMillis = 0.0
    private var analysisTimed = 0

    private suspend fun analyze(p: PendingDecision) {
        val s = settings
        // Wall-clock start in milliseconds; elapsed time is only measured and logged on success.
        val started = System.nanoTime() / 1_000_000
        // On failure the decision keeps its pending record
        val record = try {
            val work = { engine: SearchEngine -> analyzeWith(s, p, engine) }
            val analyzed = withContext(
                EngineLabel("Match analysis: game ${p.gameNumber}, decision ${p.index}", true)
            ) {
                withContext(BackgroundRun() + GameRun()) { analyzeOnEngine(work) }
            }
            val ms = (System.nanoTime() / 1_000_000 - started).toDouble()
            // Running average of analysis time, seeded with the first sample
            analysisMillis = if (analysisMillis == 0.0) ms else analysisMillis * .8 + ms * .2
            analysisTimed++
            AppLog.i(
                "Analyzed ${p.decision.kind} in ${ms.toLong()} ms (game ${p.gameNumber}, decision ${p.index}): " +
                    analysisSummary(analyzed))
            analyzed
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of logging it and
            // saving the pending record.
            if (e is CancellationException) throw e
            AppLog.error("Background analysis failed", e)
            p.decision
        }
        val done = record.copy(pending = false)

        if (!p.saved) {
            // Live match: keep the result in memory and save the current match if it is still this one
            analyzedNow[p.gameNumber to p.index] = done
            val m = _state.value.match
            // A newer match may have replaced this one while the engine ran, so the save happens
            // only when the ids match.
            if (m != null && m.id == p.matchId) repo.saveCurrent(withAnalyzed(m))
        } else {
            // Saved game: replace only this decision, and only while it is still pending
            val pair = repo.savedGame(p.matchId, p.gameNumber) ?: return
            val (entity, game) = pair
            // Returns without saving if the index is out of range or the decision is already
            // analyzed.
            if (game.decisions.getOrNull(p.index)?.pending != true) return
            val updated = game.decisions.toMutableList()
            updated[p.index] = done
            val finished = game.copy(decisions = updated)
            repo.saveReanalyzedGame(entity, finished, p.matchLength)
            analysisDone(p.matchId)
            refreshGameOver(p.matchId, p.gameNumber, finished, p.matchLength)
        }
        // The opponent's decisions are considered only when blunders of both sides are kept
        if (done.player == 0 || p.blundersBoth) repo.saveIfBlunder(done,
            p.matchId, p.gameNumber, p.index, p.matchLength, p.opponentKey,
            Severity.ERROR, done.player != 0,
            s.newErrorsMin)
    }

}
