/*
 * Keeps the match screen's UI state in one StateFlow that is only changed through copy, and runs
 * automatic human bear-off moves and timed board notices as coroutines in viewModelScope. The
 * bear-off path waits, rechecks that the board is free, picks a move, shows a notice, animates it
 * while busy, then passes the result to applyHuman.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MaxBearOff
import com.pellevan.backgammonplyground.core.MoveNotation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    private val controller = MatchController()
    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()
    private var autoMode: AutoMode? = null
    private var humanAutoJob: Job? = null
    /**
     * Compared by identity, so a new but equal match state still counts as a different position.
     */
    private var humanAutoFor: MatchState? = null
    private var noticeJob: Job? = null

    // Plays the human side's max bear-off move automatically, unless the
    // board is busy or otherwise engaged by the time it would move.
    private fun maxBearOff(m: MatchState) {
        // A repeat call for the same state while its job runs is ignored, so one position gets at
        // most one automatic move.
        if (humanAutoJob?.isActive == true && humanAutoFor === m) return
        humanAutoFor = m
        humanAutoJob = viewModelScope.launch {
            delay(300L)
            // Checked again after the engine search, because the delay or search gives the user
            // time to change the state.
            fun blocked(st: GameUiState): Boolean =
                st.match !== m || st.busy || st.feedback != null ||
                    st.steps.isNotEmpty() || autoMode != null || !st.maxBearOff
            if (blocked(_state.value)) return@launch
            val d = m.game.dice ?: return@launch
            val plays = MaxBearOff.plays(m.game.board, 0, d.d1, d.d2)
            // A single legal play is used directly; otherwise the engine chooses among them at
            // depth 1, and null abandons the move.
            val move = plays.singleOrNull()
                ?: engine("Bearing off\u2026") { controller.bestAmong(m, plays, Depth(1).code) }
                ?: return@launch
            if (blocked(_state.value)) return@launch
            val notation = MoveNotation.format(m.game.board, 0, move)
            showNotice(BoardNotice(BoardNotice.Kind.FORCED, "Max Bearoff", notation))
            _state.update { it.copy(busy = true, note = "Max Bearoff: $notation.") }
            try {
                animateHumanMove(m.game.board, move)
            } finally {
                _state.update { it.copy(busy = false) }
            }
            applyHuman(
                engine("Analyzing your move\u2026") { controller.humanMove(m, move, false) },
                state = m,
            )
        }
    }

    private fun showNotice(n: BoardNotice, millis: Long = 1800L) {
        noticeJob?.cancel()
        _state.update { it.copy(boardNotice = n) }
        noticeJob = viewModelScope.launch {
            delay(millis)
            // Clears only its own notice, so an older timer cannot erase a newer notice.
            _state.update { if (it.boardNotice === n) it.copy(boardNotice = null) else it }
        }
    }
}
