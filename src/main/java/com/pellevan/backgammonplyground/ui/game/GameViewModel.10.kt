/*
 * Runs the human player's side of a backgammon match and publishes everything the screen shows as
 * one GameUiState flow. Player 0 is the human and player 1 the computer. Taps, drags and undo
 * build a list of partial steps that MoveOptions checks, and the shown board is always the match
 * board with those steps replayed on it. Answers to beavers and resignations go through
 * MatchController inside engine calls, then continueFlow carries the match on. Every input handler
 * returns early while options is null or a preview is open.
 */
package com.pellevan.backgammonplyground.ui.game

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.TapPlays
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.Repository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(app: Application) : ViewModel() {

    /**
     * Stores the match after a rejected resignation so the saved game keeps the new state.
     */
    private val repo = Repository(app)
    /** The rules engine. */
    private val controller = MatchController()

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    /**
     * Legal plays for the human's current roll; tap, drag, undo and the dice all check their steps
     * against it.
     */
    private var options: MoveOptions? = null

    fun answerBeaver(raccoon: Boolean) {
        val state = _state.value.match ?: return
        // Only the human (turn 0) may answer, only in the BEAVERED phase, and not while the engine
        // is working.
        if (state.game.phase != Phase.BEAVERED || state.game.turn != 0 || _state.value.busy) return
        // Read before launching so the answer uses the hint flag as it was when the player
        // answered.
        val hinted = _state.value.hinted
        viewModelScope.launch {
            val next = engine { controller.humanAnswerBeaver(state, raccoon, hinted) }
            applyHuman(next, state = state)
        }
    }

    fun resign(type: WinType) {
        val st = _state.value
        val state = st.match ?: return
        if (st.canResign) {
            viewModelScope.launch {
                // The engine call returns the next state paired with whether the computer
                // accepted, and shows this message while it decides.
                val (nextState, accepted) = engine("Computer is considering your resignation…") {
                    controller.humanResign(state, type)
                }
                if (accepted) {
                    setMatch(nextState, "Computer accepts your resignation.", false)
                    continueFlow()
                } else {
                    // On a rejection the match is set and saved here rather than through setMatch,
                    // so the rejection message stays on screen.
                    _state.update {
                        it.copy(
                            match = nextState,
                            message = "Computer rejects your resignation of ${resignText(type, nextState)}.",
                        )
                    }
                    repo.saveCurrent(nextState)
                    continueFlow()
                }
            }
            return
        }
        // Otherwise the offer may be queued for the player's next turn.
        if (!st.canQueueResign) return
        _state.update {
            it.copy(
                queuedResign = type,
                message = "You will offer to resign ${resignText(type, state)} at your next turn.",
            )
        }
    }

    /** Withdraw a queued resignation offer. */
    fun cancelQueuedResign() {
        _state.update { it.copy(queuedResign = null, message = "Resignation withdrawn.") }
    }

    fun answerResign(accept: Boolean) {
        val state = _state.value.match ?: return
        // Accepts an answer only to an open offer from the computer (turn 1), and never while
        // busy.
        if (state.game.resignOffer == null || state.game.turn != 1 || _state.value.busy) return
        val next = controller.humanAnswerResign(state, accept)
        setMatch(next, if (accept) "You accept the computer's resignation." else "You reject the computer's resignation.")
        continueFlow()
    }

    fun tap(target: Int) {
        val st = _state.value
        val options = options ?: return
        if (st.busy || st.preview != null) return
        // -1 stands for the tray, which auto-plays a bear-off.
        if (target == -1) { tapTray(); return }
        // A point without own checkers is a make-point tap; 24 stands for the bar.
        if (target != 24 && st.board.count(0, target) == 0) { makePoint(target); return }
        val ownChecker = if (target == 24) st.board.bar(0) > 0
                         else st.board.count(0, target) > 0
        if (!ownChecker) return
        // No step is added once the move is complete; otherwise tapStep chooses one from the steps
        // played so far, the target and the current diceOrder.
        val step = if (st.moveComplete) null
                   else options.tapStep(st.steps, target, st.diceOrder)
        // A tap that can't be played flashes the dice instead of changing the board.
        if (step == null) { flashDice(); return }
        applySteps(st.steps + step)
    }

    /** Tapping the tray auto-plays: bear off as much as possible. */
    private fun tapTray() {
        val st = _state.value
        val state = st.match ?: return
        val options = options ?: return
        // Works only while the human is moving and still has steps left to play.
        if (state.game.phase != Phase.MOVING || state.game.turn != 0 || st.moveComplete) return
        choosePlay(state, TapPlays.bearOffMost(state.game.board, 0, options.distinctMoves))
    }

    /** One-gesture move: make a point on [target]. */
    private fun makePoint(target: Int) {
        val st = _state.value
        val state = st.match ?: return
        val options = options ?: return
        if (st.busy || st.preview != null || st.moveComplete) return
        if (state.game.phase != Phase.MOVING || state.game.turn != 0) return
        // The steps already played are passed so the make-point plays continue from the partial
        // move.
        val plays = TapPlays.makePoint(state.game.board, 0, options.distinctMoves, target, st.steps)
        if (plays.isEmpty()) { flashDice(); return }
        viewModelScope.launch { makePointPlay(plays, state) }
    }

    private fun choosePlay(state: MatchState, plays: List<Move>) {
        if (plays.isEmpty()) { flashDice(); return }
        viewModelScope.launch { runChosenPlay(plays, state) }
    }

    fun tapDice() {
        val st = _state.value
        val state = st.match ?: return
        val options = options ?: return
        if (st.busy || st.preview != null || state.game.phase != Phase.MOVING || state.game.turn != 0) return
        // Tapping the dice confirms a finished or impossible move; otherwise it swaps the dice
        // order, for example 5-3 becomes 3-5, and recomputes which dice look dimmed.
        if (st.moveComplete || st.noLegalMove) { confirmMove(); return }
        val rotated = st.diceOrder.reversed()
        _state.update { it.copy(diceOrder = rotated, diceDimmed = diceDim(options, it.steps, rotated, false)) }
    }

    private var flashJob: Job? = null
    private fun flashDice() {
        // Cancelling the earlier job restarts the 450 ms timer, so an old job can't turn off a
        // newer flash early.
        flashJob?.cancel()
        _state.update { it.copy(diceFlash = true) }
        flashJob = viewModelScope.launch {
            delay(450)
            _state.update { it.copy(diceFlash = false) }
        }
    }

    // --- Drag support ----------------------------------------------------

    fun drag(from: Int, to: Int) {
        val st = _state.value
        val options = options ?: return
        // A drag must start from a point that MoveOptions lists as movable for the current steps.
        if (st.busy || st.moveComplete || from !in st.movable) return
        // Maps each reachable target to the chain of steps that gets there, so one drag may add
        // several steps; an unreachable target is ignored.
        val chain = options.destinations(st.steps, from)[to] ?: return
        applySteps(st.steps + chain)
    }

    // --- Step application ------------------------------------------------

    private fun applySteps(steps: List<Step>) {
        val options = options ?: return
        val state = _state.value.match ?: return
        // Rebuilt from the match board on each call rather than updated in place, so board and
        // steps can't drift apart.
        var b = state.game.board
        for (s in steps) b = b.applyStep(0, s)
        val complete = options.isComplete(steps)
        _state.update {
            // Played steps clear the preview arrows unless a preview is open.
            val previewOpen = it.preview != null || steps.isEmpty()
            it.copy(
                board = b, steps = steps,
                movable = if (complete) emptySet() else options.movableFrom(steps),
                diceDimmed = diceDim(options, steps, it.diceOrder, complete),
                moveComplete = complete,
                previewArrows = if (previewOpen) it.previewArrows else emptyList(),
                previewCandidate = if (previewOpen) it.previewCandidate else null,
            )
        }
        // With auto-confirm on, the last needed step commits the move at once, with no dice tap.
        if (complete && settings.autoConfirm) confirmMove()
    }

    fun undo() {
        val st = _state.value
        if (st.steps.isEmpty() || st.busy) return
        val state = st.match ?: return
        val options = options ?: return
        // Removes only the last step, so a dragged chain is undone one step at a time; the board
        // is then replayed from the remaining steps.
        val trimmed = st.steps.dropLast(1)
        var b = state.game.board
        for (s in trimmed) b = b.applyStep(0, s)
        _state.update {
            // Unlike applySteps, an empty step list does not keep the arrows here; only an open
            // preview does.
            val previewOpen = it.preview != null
            // Taking back a step always reopens the move, so moveComplete is cleared and the
            // movable points are recomputed.
            it.copy(steps = trimmed, movable = options.movableFrom(trimmed),
                    board = b,
                    diceDimmed = diceDim(options, trimmed, it.diceOrder, false), moveComplete = false,
                    previewArrows = if (previewOpen) it.previewArrows else emptyList(),
                    previewCandidate = if (previewOpen) it.previewCandidate else null)
        }
    }

}
