/*
 * Holds the game screen's state in a StateFlow and tracks background analysis of matches. Queued
 * games sit in an ordered set that can be reordered or pruned per match, and each change ends by
 * recounting the analysis left. publishWork merges progress for library matches with the open
 * match's remaining count into one entry per match in the app's shared work list. Each entry's
 * stop action routes back through stopAnalysis. Auto-finish sets its mode before resuming play
 * through continueFlow.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.engine.EngineService
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.review.deleteMatchEverywhere
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.LinkedHashSet

class GameViewModel(
    val app: PlyGroundApp,
    private val repo: Repository,
    private val engineService: EngineService,
) : ViewModel() {

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    private var autoMode: AutoMode? = null
    private var pendingNext: MatchState? = null
    private var retry: Retry? = null
    /**
     * Insertion order is the order games are analyzed in, and a game queued twice is held once.
     */
    private val pendingGames = LinkedHashSet<GameKey>()

    private val _analysisProgress =
        MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())

    /** Average milliseconds per position of background analysis, used for the remaining-time estimate. */
    private var analysisMillis = 0.0
    /** Id of the open match whose analysis was stopped from Data and help. */
    private var stoppedLive: Long? = null
    /**
     * Count of timed positions; no time estimate is published until at least three have been
     * timed.
     */
    private var analysisTimed = 0
    /** Largest total seen per match, so a match's total never shrinks while it is worked on. */
    private val workTotals = HashMap<Long, Int>()

    /** Publish one work entry per match with analysis left, each with its own stop action. */
    private fun publishWork() {
        val st = _state.value
        // A finished match's id wins over the open match, so the count follows the game-over
        // screen.
        val cur = st.gameOver?.matchId ?: st.match?.id
        val left = HashMap<Long, Int>()
        _analysisProgress.value.forEach { (id, p) -> left[id] = p.left }
        // For the current match the state's own count replaces whatever the progress map holds.
        if (cur != null && st.analysisLeft > 0) left[cur] = st.analysisLeft
        // Matches with zero or fewer positions left get no entry.
        left.values.removeAll { it <= 0 }
        // Drop entries of matches that have nothing left.
        app.work.items.value.keys
            .filter { it.startsWith("match-") && it.removePrefix("match-").toLongOrNull() !in left.keys }
            .forEach {
                app.work.remove(it)
                it.removePrefix("match-").toLongOrNull()?.let { id -> workTotals.remove(id) }
            }
        for ((id, n) in left) {
            // Total is the largest of the stored total, the count left and the progress total,
            // e.g. stored 10, left 4, progress 8 gives 10, so the bar never moves backwards.
            val total = maxOf(workTotals[id] ?: 0, maxOf(n, _analysisProgress.value[id]?.total ?: 0))
                .also { workTotals[id] = it }
            app.work.put(
                WorkItem(
                    "match-$id", WorkKind.MATCH,
                    if (cur == null || id != cur) "A match from the library" else "Your match",
                    n, total,
                    if (analysisTimed >= 3 && analysisMillis > 0.0) (analysisMillis * n).toLong() else null,
                ) { stopFromDataAndHelp(id) }
            )
        }
    }

    private fun stopFromDataAndHelp(matchId: Long) {
        AppLog.i("Background analysis of match $matchId stopped from Data and help")
        // Only the open match is remembered as stopped; library matches just stop.
        if (_state.value.match?.id == matchId) stoppedLive = matchId
        stopAnalysis(matchId)
    }

    fun stopAnalysis(matchId: Long) {
        // The engine is stopped at once, before the queue and repository are cleaned up in the
        // coroutine.
        engineService.stopBackground()
        viewModelScope.launch {
            pendingGames.removeAll { it.matchId == matchId }
            analysisDropped(matchId)
            val dropped = repo.dropPending(matchId)
            _state.update { st ->
                st.copy(
                    gameOver = st.gameOver?.takeIf { it.matchId == matchId }
                        ?.let { it.copy(notAnalyzed = it.notAnalyzed + dropped) } ?: st.gameOver
                )
            }
            updateAnalysisLeft()
        }
    }

    fun deleteMatch(matchId: Long, errors: Boolean, then: () -> Unit) {
        viewModelScope.launch {
            pendingGames.removeAll { it.matchId == matchId }
            analysisDropped(matchId)
            deleteMatchEverywhere(app, matchId, errors)
            pendingNext = null
            repo.clearCurrent()
            // Fresh state that keeps only the settings.
            _state.update { GameUiState(false, settings = it.settings) }
            updateAnalysisLeft()
            // The callback runs only after deletion and the state reset have finished.
            then()
        }
    }

    fun queueAnalysis(games: List<GameKey>) {
        viewModelScope.launch {
            pendingGames.addAll(games)
            updateAnalysisLeft()
        }
    }

    fun analyzeMatchNow(matchId: Long) {
        viewModelScope.launch {
            // Move the match's queued games to the front.
            val now = pendingGames.filter { it.matchId == matchId }
            pendingGames.removeAll(now.toSet())
            val rest = pendingGames.toList()
            pendingGames.clear()
            // Example: queue A1, B1, A2 with match A becomes A1, A2, B1, keeping order within each
            // group.
            pendingGames.addAll(now + rest)
            updateAnalysisLeft()
        }
    }

    fun forceDouble(value: Int) {}

    fun setAutoPlay(on: Boolean) {}

    fun startAutoFinish() {
        val s = _state.value
        val m = s.match ?: return
        if (!s.canAutoFinish) return
        // The mode is set before play resumes so continueFlow runs in auto-finish mode.
        autoMode = AutoMode.FINISH
        setMatch(m)
        retry = null
        _state.update { it.copy(feedback = null, retry = null, autoPlay = false, autoFinish = true) }
        continueFlow()
    }

    /** Stops the auto-finish and continues play. */
    fun stopAutoFinishAndPlay() {
        // Does nothing unless auto-finish is the active mode.
        if (autoMode != AutoMode.FINISH) return
        stopAutoFinish()
        continueFlow()
    }
}
