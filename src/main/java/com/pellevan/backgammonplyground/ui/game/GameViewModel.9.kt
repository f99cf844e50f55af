/*
 * Turns the human's board actions (roll, double, cube answers, retrying a judged mistake) into
 * calls on a MatchController and publishes the outcome through one GameUiState flow. Each action
 * reads the current match from the state and returns early when the phase, turn or busy flag rules
 * it out. Otherwise it launches a coroutine that runs the controller work through engine and hands
 * the new match, with any verdict or cube note, to applyHuman. The retry, diceAnswer and autoMode
 * fields carry state between these calls.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Feedback
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.ui.board.ArrowColors
import com.pellevan.backgammonplyground.ui.board.arrowsFor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    private val controller = MatchController()

    /**
     * roll refuses to start while this is non-null, so only one dice entry can be pending.
     */
    private var diceAnswer: CompletableDeferred<Pair<Int, Int>>? = null

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    /**
     * When non-null, roll skips pausing on the no-double verdict and rolls at once.
     */
    private var autoMode: AutoMode? = null

    /**
     * Holds the position before a judged mistake; tryAgain counts attempts on it and showAnswer
     * drops it.
     */
    private var retry: Retry? = null

    /** Revert to the position before the mistake, clearing the verdict and the preview. */
    fun tryAgain() {
        val r = retry ?: return
        // Returns while an engine call is in flight, so the position is never reset underneath it.
        if (_state.value.busy) return
        // Each retry raises the count, e.g. from 0 to 1 on the first try.
        retry = r.copy(retries = r.retries + 1)
        _state.update {
            it.copy(
                feedback = null,
                retryUi = null,
                previewBoard = null,
                previewArrows = emptyList(),
                previewCandidate = null
            )
        }
        setMatch(r.base, "Try again.", keepCpuMarkers = false)
        continueFlow()
    }

    /** Drop the retry and show the played move against the best one. */
    fun showAnswer() {
        val fb = _state.value.feedback ?: return
        retry = null
        _state.update { it.copy(retryUi = RetryUi(true)) }
        showPlayedVsBest(fb)
    }

    /** Preview the played move's arrows, with the best move's arrows too when that setting is on. */
    private fun showPlayedVsBest(fb: Feedback) {
        val analysis = fb.decision.checker ?: return
        // Falls back to the decision's own move when playedIndex does not index a candidate.
        val played = analysis.candidates.getOrNull(analysis.playedIndex)?.move ?: fb.decision.move ?: return
        // The first candidate is taken as the best move.
        val best = analysis.candidates.firstOrNull()?.move ?: return
        val mine = arrowsFor(0, played, ArrowColors.forSeverity(fb.severity))
        if (settings.bestMoveArrows) {
            // With both moves drawn, -1 is passed in place of a single candidate index.
            preview(
                fb.decision.board,
                arrowsFor(0, best, ArrowColors.best) + mine,
                -1
            )
        } else {
            preview(fb.decision.board, mine, analysis.playedIndex)
        }
    }

    fun roll() {
        val m = _state.value.match ?: return
        // Only the human (turn 0) rolls, and only before the roll, when idle, with no dice entry
        // pending.
        if (m.game.phase != Phase.PRE_ROLL || m.game.turn != 0 || _state.value.busy || diceAnswer != null) return
        val hinted = _state.value.hinted
        val held = rollHeld(m)
        // A held roll waits while a verdict is still on screen.
        if (held && _state.value.feedback != null) return
        viewModelScope.launch {
            // Stops when dice entry reports failure.
            if (!enterDice(opening = false, 0)) return@launch
            if (held) {
                // The no-double decision was already made: just roll.
                applyHuman(engine { controller.rollForHuman(m) } to null, before = m)
                return@launch
            }
            // Judge the implicit no-double first; show its verdict before rolling when it should be seen.
            val (rolled, door) = engine { controller.humanNoDouble(m, hinted) }
            // If the verdict need not be shown, or play is automatic, judging and rolling happen
            // back to back.
            if (!shouldShow(door) || autoMode != null) {
                applyHuman(engine { controller.rollForHuman(rolled) } to door, before = m)
                return@launch
            }
            // Applies the position before the roll together with the verdict, so the verdict is
            // seen before any dice.
            applyHuman(rolled to door, before = m)
        }
    }

    /** True when the human has declined to double and the roll is still pending. */
    private fun rollHeld(m: MatchState) = m.game.phase == Phase.PRE_ROLL &&
        m.game.turn == 0 &&
        m.game.decisions.lastOrNull()?.let { it.player == 0 && it.kind == DecisionKind.NO_DOUBLE } == true

    fun double_() {
        val m = _state.value.match ?: return
        // Doubling needs the rules and score to allow it and must be on the human's turn while
        // idle.
        if (!m.game.mayDouble(m.rules, m.score) || m.game.turn != 0 || _state.value.busy) return
        val hinted = _state.value.hinted
        viewModelScope.launch { doDouble(m, hinted, false) }
    }

    /** Offers the human's double to the computer and applies its answer. */
    private suspend fun doDouble(m: MatchState, hinted: Boolean, autoPlay: Boolean) {
        val result = engine("Computer is considering your double…") { controller.humanDouble(m, hinted, autoPlay) }
        applyHuman(result, cpuCubeMessage(result.first), m)
    }

    fun respond(take: Boolean, beaver: Boolean = false) {
        val m = _state.value.match ?: return
        // Answers count only while a double is pending and the human is the responder.
        if (m.game.phase == Phase.DOUBLED && m.game.responder == 0 && !_state.value.busy) {
            val hinted = _state.value.hinted
            viewModelScope.launch {
                val result = engine { controller.humanRespond(m, take, hinted, beaver = beaver) }
                applyHuman(result, cpuCubeMessage(result.first), m)
            }
        }
    }

    /** A short note describing the computer's cube action, or null when none occurred. */
    private fun cpuCubeMessage(next: MatchState): String? {
        val g = next.game
        val last = g.decisions.lastOrNull() ?: return null
        // Only the computer's own cube decisions produce a note. For example, a computer BEAVER
        // while the phase is still BEAVERED yields the raccoon prompt.
        if (last.player != 1) return null
        return when (last.kind) {
            DecisionKind.TAKE -> "Computer takes."
            DecisionKind.PASS -> "Computer passes."
            DecisionKind.BEAVER -> if (g.phase == Phase.BEAVERED)
                "Computer beavers to ${g.offeredCube}. Play on, or raccoon?"
            else
                "Computer beavers: the cube is at ${g.cube.value}."
            DecisionKind.RACCOON -> "Computer raccoons: the cube is at ${g.cube.value}."
            DecisionKind.NO_RACCOON -> "Computer plays on at ${g.cube.value}."
            else -> null
        }
    }
}
