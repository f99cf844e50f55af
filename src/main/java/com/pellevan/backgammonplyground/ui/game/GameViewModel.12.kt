/*
 * Holds the game screen's UI state and runs background engine analysis of pending decisions.
 * enqueue records games to analyze and seeds a per-match count of pending decisions, which
 * analysisDone counts down and analysisDropped clears. One coroutine from startBackgroundAnalysis
 * takes one pending decision at a time, only while idleForAnalysis accepts the current state, and
 * withAnalyzed lays the results kept in analyzedNow over a match.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.data.GameKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(val app: PlyGroundApp) : ViewModel() {
    private val repo = app.repo
    private val engineService = app.engineService
    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state
    /**
     * Insertion order is kept and a key added twice is stored once.
     */
    private val pendingGames = LinkedHashSet<GameKey>()
    private val _analysisProgress = MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())
    val analysisProgress: StateFlow<Map<Long, AnalysisProgress>> = _analysisProgress
    /**
     * Keyed by game number and decision index within that game.
     */
    private val analyzedNow = HashMap<Pair<Int, Int>, DecisionRecord>()
    private var analysisJob: Job? = null

    /** Turns off the double confirmation when [double] is set, otherwise the move confirmation. */
    fun stopConfirming(double: Boolean) {
        viewModelScope.launch {
            app.settings.update {
                if (double) it.copy(confirmDouble = false) else it.copy(confirmMove = false)
            }
        }
    }

    private suspend fun enqueue(keys: Collection<GameKey>) {
        // Matches already tracked keep their progress; the others start with their pending count.
        for ((matchId, games) in keys.groupBy { it.matchId }) {
            if (_analysisProgress.value.containsKey(matchId)) continue
            // For two games with 3 and 2 pending decisions, n is 5 and the entry becomes
            // AnalysisProgress(5, 5).
            val n = games.sumOf { k ->
                repo.savedGame(k.matchId, k.number)?.second
                    ?.decisions?.count { it.pending } ?: 0
            }
            // Matches with nothing pending get no entry.
            if (n > 0) _analysisProgress.update { it + (matchId to AnalysisProgress(n, n)) }
        }
        pendingGames.addAll(keys)
    }

    private fun analysisDone(matchId: Long) {
        _analysisProgress.update { m ->
            val p = m[matchId] ?: return@update m
            // With left at 3 the entry drops to 2, and with left at 1 it is removed. A match with
            // no entry is left unchanged.
            if (p.left <= 1) m - matchId else m + (matchId to p.copy(left = p.left - 1))
        }
    }

    private fun analysisDropped(matchId: Long) {
        _analysisProgress.update { it - matchId }
    }

    private fun withAnalyzed(m: MatchState): MatchState {
        // Returns the same instance when no result exists for this game.
        if (analyzedNow.keys.none { it.first == m.gameNumber }) return m
        val decisions = m.game.decisions.mapIndexed { i, d ->
            if (d.pending) analyzedNow[Pair(m.gameNumber, i)] ?: d else d
        }
        return m.copy(game = m.game.copy(decisions = decisions))
    }

    private fun idleForAnalysis(st: GameUiState): Boolean {
        // With two engine slots and analysis during play turned on, analysis can run at any time.
        // Otherwise it waits for game over, no match, or a finished game.
        if (engineService.twoSlots && st.settings.analyzeDuringPlay) return true
        if (st.gameOver != null) return true
        val g = st.match?.game ?: return true
        return g.phase == Phase.OVER
    }

    private fun startBackgroundAnalysis() {
        // Only one analysis loop runs at a time.
        if (analysisJob?.isActive == true) return
        analysisJob = viewModelScope.launch {
            // Analyze one pending decision at a time, waiting until play leaves room for it.
            while (true) {
                updateAnalysisLeft()
                // Suspends until the state allows analysis.
                state.first { idleForAnalysis(it) }
                val next = nextPending() ?: break
                analyze(next)
            }
            // Reached only once nothing is pending, so all progress is cleared.
            _analysisProgress.value = emptyMap()
            updateAnalysisLeft()
        }
    }
}
