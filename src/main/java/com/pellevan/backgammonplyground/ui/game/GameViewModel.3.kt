/*
 * Holds the game screen's state for a backgammon match in one StateFlow and rebuilds it from match
 * snapshots. resume decides how to continue a loaded match based on its phase. setMatch resets the
 * per-move UI fields, works out the human player's move options, saves the match and refreshes the
 * meter. Engine work goes through engine, which sets and clears the waiting flag around each call.
 * updateMeter keeps at most one probability job running at a time.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.data.MeterMode
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.engine.EngineService
import com.pellevan.backgammonplyground.engine.GameRun
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MoveOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class GameViewModel(
    private val repo: Repository,
    private val engineService: EngineService,
) : ViewModel() {

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state
    /**
     * Non-null only while player 0 is moving with dice on the board. Rebuilt on every setMatch.
     */
    private var options: MoveOptions? = null
    private var meterJob: Job? = null
    /**
     * keepRolling survives setMatch only while the match's cube still equals this value.
     */
    private var keepRollingCube: CubeState? = null

    private fun resume(m: MatchState) {
        setMatch(m, null)
        if (m.game.phase == Phase.PRE_ROLL) {
            // setMatch only keeps an existing cpuLastDice, so on resume the value is refilled from
            // the match itself.
            _state.update { it.copy(cpuLastDice = m.game.opponentLastRoll(0)) }
        }
        // Game-over and opening handling suspend, so they run in coroutines. Every other phase
        // continues synchronously.
        if (m.game.phase == Phase.OVER) viewModelScope.launch { handleGameOver(m) }
        else if (m.game.phase == Phase.OPENING) viewModelScope.launch { startGame(m) }
        else continueFlow()
    }

    /** Runs an engine call in the GameRun context, showing the waiting state meanwhile. */
    private suspend fun <T> engine(waitingText: String? = null, block: () -> T): T {
        _state.update { it.copy(waiting = true, waitingText = waitingText) }
        return try {
            withContext(GameRun()) { engineService.run(waiting = Waiting.PLAY) { block() } }
        } catch (e: Throwable) {
            // Cancellation is rethrown without being logged.
            if (e !is CancellationException) AppLog.error("Engine call failed (${waitingText ?: "no text"})", e)
            throw e
        } finally {
            // Runs on success, failure and cancellation alike, so the waiting flag is cleared
            // after every call.
            _state.update { it.copy(waiting = false, waitingText = null) }
        }
    }

    /**
     * The message defaults to the current one, so the score line is logged only when the message
     * changes.
     */
    private fun setMatch(m: MatchState, message: String? = _state.value.message, keepCpuMarkers: Boolean = true) {
        val g = m.game
        if (message != null && message != _state.value.message) {
            AppLog.i("score ${m.score[0]}-${m.score[1]} cube ${g.cube.value} ${g.phase}: $message")
        }
        // For example, MOVING on turn 0 with dice 6-3 gives MoveOptions(board, 0, 6, 3). In any
        // other phase, options is null, so movable and diceDim come out empty.
        options = if (g.phase == Phase.MOVING && g.turn == 0 && g.dice != null)
            MoveOptions(g.board, 0, g.dice.d1, g.dice.d2) else null
        val opts = options
        _state.update { s ->
            s.copy(
                match = m,
                board = g.board,
                proposedMove = emptyList(),
                movable = opts?.movableFrom(emptyList()) ?: emptySet(),
                available = g.dice?.highFirst ?: emptyList(),
                diceDim = if (opts != null && g.dice != null) diceDim(opts, emptyList(), g.dice.highFirst, false) else emptyList(),
                showDoublePanel = false,
                cpuLastDice = if (g.turn == 0 && g.phase == Phase.PRE_ROLL) s.cpuLastDice else null,
                computerTurnPending = false,
                showNoLegalMove = opts != null && !opts.canMove,
                openingLooser = null,
                candidateSteps = emptyList(),
                cubeInteraction = null,
                tooltipAnchor = null,
                hintPanel = null,
                hinted = if (g.phase == Phase.MOVING || g.phase == Phase.PRE_ROLL) s.hinted else false,
                hint = null,
                message = if (opts != null && !opts.canMove) "You rolled ${g.dice}: no legal move." else message,
                lastCpuSteps = if (keepCpuMarkers) s.lastCpuSteps else emptyList(),
                keepRolling = s.keepRolling && keepRollingCube == g.cube,
            )
        }
        // Saving runs in the background and does not delay the state update.
        viewModelScope.launch { repo.saveCurrent(withAnalyzed(m)) }
        if (settings.meter != MeterMode.OFF) updateMeter(m)
    }

    private fun updateMeter(m: MatchState) {
        // Cancelling the previous job keeps an older, slower computation from overwriting newer
        // probabilities.
        meterJob?.cancel()
        // Once the game is over, no new job starts and meterProbs keeps its last value.
        if (m.game.phase == Phase.OVER) return
        meterJob = viewModelScope.launch {
            val p = withContext(GameRun()) { probabilities(m) }
            _state.update { it.copy(meterProbs = p) }
        }
    }
}
