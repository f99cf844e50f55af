/*
 * Keeps the game screen's state in one StateFlow and changes it only through copy updates. It also
 * runs the coroutine that continues the flow on its own, hint-play previews, and first-try
 * feedback. autoMode, autoFor and autoJob together decide whether a launched auto-step may still
 * act. A step is skipped when a newer call or a changed match has replaced it. Dismissing feedback
 * clears the retry record before the flow continues.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.AnalysisEngine
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.FirstTry
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.core.Resignation
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.SearchEngine
import com.pellevan.backgammonplyground.ui.board.MoveArrow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(private val app: PlyGroundApp) : ViewModel() {
    /**
     * Every change copies the whole GameUiState, so collectors of state always see complete
     * snapshots.
     */
    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()
    // FINISH = finishing a human move automatically.
    private var autoMode: AutoMode? = null
    private var autoJob: Job? = null
    // The match the running auto-step was started for.
    private var autoFor: MatchState? = null
    /**
     * The class is immutable. dismissFeedback drops it by setting retry to null.
     */
    private data class Retry(
        val base: MatchState,
        val first: FirstTry,
        val retries: Int = 0,
        val tried: List<Move> = emptyList(),
        val marked: Boolean = false,
    )
    private var retry: Retry? = null

    /** Stops auto-finishing a move and shows the match's actual board again. */
    fun stopAutoFinish() {
        // Only FINISH mode is stopped here, and any other auto mode keeps running.
        if (autoMode != AutoMode.FINISH) return
        autoMode = null
        autoJob?.cancel()
        // Falls back to the board already shown when there is no match, so a preview board is
        // never left stuck.
        _state.update { it.copy(board = it.match?.game?.board ?: it.board, finishing = false) }
    }

    private fun autoStep(m: MatchState, mode: AutoMode) {
        // Already stepping this very match state.
        if (autoJob?.isActive == true && autoFor === m) return
        // This is set before launching, so the check inside the coroutine can see whether a later
        // call took over.
        autoFor = m
        val g = m.game
        val auto = mode == AutoMode.FINISH
        autoJob = viewModelScope.launch {
            // Only non-FINISH modes wait stepMillis, while FINISH continues without a delay.
            if (!auto) delay(getSettings().animation.stepMillis)
            // All checks use identity. An equal but newly built match or game still counts as
            // changed and cancels the step.
            if (autoMode != mode || autoFor !== m || m.game !== g) return@launch
            continueFlow()
        }
    }

    /** Plays the move's steps one by one on the shown board, pausing between them. */
    private suspend fun animateHumanMove(start: Board, move: Move) {
        val stepDelay = getSettings().animation.stepMillis
        // A zero step delay skips the animation and leaves the shown board untouched.
        if (stepDelay == 0L) return
        var b = start
        for (s in move.steps) {
            // Steps are applied with side 0. For example, a two-step move gives two board updates,
            // each followed by a stepMillis pause.
            b = b.applyStep(0, s)
            _state.update { it.copy(board = b) }
            delay(stepDelay)
        }
    }

    fun showHintPlay(candidate: Int, arrows: List<MoveArrow>) {
        // A half-entered move is dropped before the hint play is shown.
        if (_state.value.steps.isNotEmpty()) applySteps(emptyList())
        // The hint's arrows and candidate replace any preview board.
        _state.update { it.copy(previewBoard = null, previewArrows = arrows, previewCandidate = candidate) }
    }

    fun clearHintPlay() {
        _state.update { it.copy(previewBoard = null, previewArrows = emptyList(), previewCandidate = null) }
    }

    fun closeHint() {
        _state.update {
            it.copy(previewBoard = null, previewArrows = emptyList(), previewCandidate = null,
                hint = null, hintError = null)
        }
    }

    /** Dismiss the first-try feedback and carry on with the game. */
    fun dismissFeedback() {
        retry = null
        _state.update {
            it.copy(feedback = null, flashBest = null, previewBoard = null, previewArrows = emptyList(),
                previewCandidate = null)
        }
        continueFlow()
    }

    fun preview(board: Board?, arrows: List<MoveArrow> = emptyList(), candidate: Int? = null) {
        _state.update { it.copy(previewBoard = board, previewArrows = arrows, previewCandidate = candidate) }
    }

    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun controllerEngine(kind: EngineKind): AnalysisEngine = app.engine.of(kind)

    /**
     * Only the entry's first element is compared with the game number, and the second is ignored.
     */
    private fun isOfGame(m: MatchState, entry: Pair<Int, *>): Boolean = entry.first == m.gameNumber

    private fun SearchEngine.analyzeDecision(s: Settings, p: PendingDecision): DecisionRecord =
        Reanalysis(this as AnalysisEngine, s.checkerCode, s.cubeCode, true).decision(p.decision, p.matchLength, p.jacoby)

    /**
     * Zero and negative counts both count as exhausted.
     */
    private fun isExhausted(count: Int): Boolean = count <= 0

    companion object {
        /** Describes what a resignation of [type] gives away, with its points. */
        fun resignText(type: WinType, m: MatchState): String {
            // The points come from Resignation.result for side 0 with the current cube and the
            // match rules.
            val pts = Resignation.result(0, type, m.game.cube, m.rules).points
            val what = when (type) { WinType.SINGLE -> "a single game"; WinType.GAMMON -> "a gammon"; WinType.BACKGAMMON -> "a backgammon" }
            // The plural is used only above one point, for example a gammon worth 2 gives "a
            // gammon (2 points)" and 1 gives "(1 point)".
            return "$what ($pts point${if (pts > 1) "s" else ""})"
        }
    }

    private class PendingDecision(
        val matchId: Long,
        val gameNumber: Int,
        val index: Int,
        val decision: DecisionRecord,
        val matchLength: Int,
        val jacoby: Boolean,
        val opponentKey: String,
        val saved: Boolean,
        val blundersBoth: Boolean = false,
    )

}
