/*
 * Runs one backgammon match on a MatchController and publishes everything the screen shows as a
 * GameUiState through a StateFlow, always changed by copying the current value. The computer's
 * moves are replayed step by step on the board, and a separate job later clears their arrows. On
 * the user's turn, playIfNoChoice chooses between max bear-off, automatic bear-off and an
 * automatic forced or empty move. humanAutoJob and humanAutoFor keep a second automatic move from
 * starting for the same match state. toggleMaxBearOff flips its flag and then goes back through
 * playIfNoChoice.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MaxBearOff
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.data.CpuArrows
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

    /**
     * While this is null, playIfNoChoice returns at once and plays nothing.
     */
    private var options: MoveOptions? = null
    /**
     * Any non-null value makes bearOff's delayed move give up.
     */
    private var autoMode: AutoMode? = null

    /** Automatic move played for the user (forced move or bear-off), and the match state it was started for. */
    private var humanAutoJob: Job? = null
    /**
     * Compared by identity (===), so an equal but distinct MatchState counts as a new state and
     * may start its own automatic move.
     */
    private var humanAutoFor: MatchState? = null

    /** Clears the computer's move arrows after a second (at [CpuArrows.ONE_SECOND]). */
    private var arrowsJob: Job? = null

    /**
     * Animates the computer's move one step at a time on the board, then publishes its steps and the
     * points it hit as [GameUiState.lastCpuSteps] and [GameUiState.lastCpuHitPoints] (no steps at
     * [CpuArrows.OFF]).
     */
    private suspend fun animateCpuMove(start: Board, move: Move) {
        val stepMs = settings.animation.stepMillis
        val replay = settings.cpuArrows
        // Cancels a pending arrow clear from an earlier move before this move's arrows are
        // published.
        arrowsJob?.cancel()
        var live = start
        val past = ArrayList<Step>()
        val hits = LinkedHashSet<Int>()
        for (step in move.steps) {
            // The hit is tested on the board before the step is applied, so a point is recorded
            // once however many steps land on it.
            if (live.isHit(1, step)) hits.add(step.to)
            live = live.applyStep(1, step)
            past.add(step)
            // With stepMs at 0, no board and no delay is published per step. Only the final update
            // below runs, and it does not set board.
            if (stepMs > 0) {
                _state.update {
                    it.copy(
                        board = live,
                        lastCpuSteps = if (replay == CpuArrows.OFF) emptyList() else past.toList(),
                        lastCpuHitPoints = hits.toSet(),
                    )
                }
                delay(stepMs)
            }
        }
        _state.update {
            it.copy(
                lastCpuSteps = if (replay == CpuArrows.OFF) emptyList() else move.steps,
                lastCpuHitPoints = hits.toSet(),
            )
        }
        // For example, a two-step move under ONE_SECOND shows its arrows and has them cleared 1000
        // ms later. An empty move starts no timer.
        if (replay == CpuArrows.ONE_SECOND && move.steps.isNotEmpty()) {
            arrowsJob = viewModelScope.launch {
                delay(1_000)
                _state.update {
                    // Clears only while this move's steps are still shown, so a newer move's
                    // arrows survive.
                    if (it.lastCpuSteps == move.steps) {
                        it.copy(
                            lastCpuSteps = emptyList(),
                        )
                    } else it
                }
            }
        }
    }

    /**
     * Plays automatically when there is no choice to make or the settings ask for it: max bear-off,
     * no legal move, a forced move, or an automatic bear-off.
     */
    private fun playIfNoChoice(m: MatchState) {
        val opts = options ?: return
        // Max bear-off is tested before the forced and bear-off settings and takes precedence over
        // both.
        if (opts.canMove && _state.value.maxBearOff && MaxBearOff.applies(m.game.board, 0)) {
            maxBearOff(m)
            return
        }
        val forcedAuto = opts.canMove && opts.isForced && settings.autoForced
        // Requires !forcedAuto, so a forced move under autoForced goes to playChoice rather than
        // bearOff.
        val bearOffAuto = opts.canMove && !forcedAuto && settings.autoBearOff
            && m.game.board.isRace && m.game.board.allHome(0)
        // The else branch covers both no legal move (canMove false, forcedAuto false) and a forced
        // move under autoForced (forcedAuto true).
        when {
            opts.canMove && !forcedAuto && !bearOffAuto -> return
            bearOffAuto -> bearOff(m)
            else -> {
                if (humanAutoJob?.isActive == true && humanAutoFor === m) return
                humanAutoFor = m
                humanAutoJob = viewModelScope.launch {
                    playChoice(opts, 0, forcedAuto, m)
                }
            }
        }
    }

    /**
     * Bears off with the engine's preferred move.
     */
    private fun bearOff(m: MatchState) {
        // Same guard as in playIfNoChoice: one live automatic move per match state.
        if (humanAutoJob?.isActive == true && humanAutoFor === m) return
        humanAutoFor = m
        // Stop when the match moved on or the user is busy with the board.
        val blocked = { st: GameUiState ->
            st.match !== m || st.busy || st.feedback != null || st.steps.isNotEmpty() || autoMode != null
        }
        humanAutoJob = viewModelScope.launch {
            // Waits 300 ms and then rechecks, so anything the user does in that window cancels the
            // bear-off.
            delay(300)
            if (blocked(_state.value)) return@launch
            val move = engine("Bearing off…") { controller.hintMoves(m) }
                .candidates.firstOrNull()?.move ?: return@launch
            // Checked again because the match or the board may have changed while the engine
            // worked.
            if (blocked(_state.value)) return@launch
            val notation = MoveNotation.format(m.game.board, 0, move)
            showNotice(
                BoardNotice(BoardNotice.Kind.FORCED, "Bear-off", notation),
            )
            _state.update {
                it.copy(
                    animating = true,
                    feedback = "Bear-off: $notation.",
                )
            }
            // animating is reset even when the animation fails or is cancelled, and the throwable
            // is then rethrown.
            try {
                animateHumanMove(m.game.board, move)
            } catch (t: Throwable) {
                _state.update {
                    it.copy(animating = false)
                }
                throw t
            }
            _state.update {
                it.copy(
                    animating = false,
                )
            }
            val out = engine { controller.humanMove(m, move, false, true) }
            applyHuman(out, state = m)
        }
    }

    /** Toggles max bear-off and, once it is on during the user's move, plays at once when it applies. */
    fun toggleMaxBearOff() {
        _state.update {
            it.copy(
                maxBearOff = !it.maxBearOff,
            )
        }
        val m = _state.value.match ?: return
        // Plays at once only on the user's turn (turn 0), in the MOVING phase, and before any step
        // has been entered.
        if (_state.value.maxBearOff && m.game.phase == Phase.MOVING && m.game.turn == 0
            && _state.value.steps.isEmpty()
        ) {
            playIfNoChoice(m)
        }
    }
}
