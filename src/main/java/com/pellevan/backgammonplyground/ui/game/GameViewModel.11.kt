/*
 * Holds the game screen's UI state in a StateFlow and turns the human player's actions (confirming
 * a move, hint or roll, marking decisions, stepping through past decisions, keep-rolling) into
 * calls on a MatchController built from the repository's engine. Each action reads one snapshot of
 * the state and checks guards such as the busy flag, the game phase and whether it is player 0's
 * turn. It then either updates the state directly or launches a coroutine in viewModelScope. The
 * cached move options must be set before confirmMove or hint can act on a move, and marking
 * changes are persisted after the state update.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.Resignation
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameViewModel : ViewModel() {

    private val repo = Repository.get()
    private val controller = MatchController(repo.engine)

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state

    private var options: MoveOptions? = null
    private var retry: Retry? = null
    /** Cube state captured when keep-rolling was last toggled. */
    private var keepRollingCube: com.pellevan.backgammonplyground.core.CubeState? = null

    /**
     * Returns one fraction per die, 0 for unused and 1 for used. With fewer than two dice it
     * returns an empty list, with no legal move both are 0, and with a complete move both are 1. A
     * double counts its four uses across two dice: order [3,3] with 3 used gives minOf(3,2)/2 = 1f
     * and maxOf(0,1)/2 = 0.5f.
     */
    private fun diceDim(opts: MoveOptions, steps: List<Step>, order: List<Int>, complete: Boolean): List<Float> {
        if (order.size < 2) return emptyList()
        if (!opts.canMove) return listOf(0f, 0f)
        if (complete) return listOf(1f, 1f)
        val used = opts.usedDice(steps)
        return if (order[0] == order[1]) {
            val u = used.size
            listOf(minOf(u, 2) / 2f, maxOf(0, u - 2) / 2f)
        } else order.map { if (it in used) 1f else 0f }
    }

    /** Submit the assembled human move for analysis. */
    fun confirmMove() {
        val st = _state.value
        val m = st.match ?: return
        val opts = options ?: return
        // Acts only when nothing is running, the game is in the moving phase and it is player 0's
        // turn.
        if (st.busy || m.game.phase != Phase.MOVING || m.game.turn != 0) return
        // With no legal move, Move.NONE is submitted; a partial move returns without submitting
        // anything.
        val move: Move = if (!opts.canMove) Move.NONE
            else if (opts.isComplete(st.steps)) Move(st.steps) else return
        // The hinted flag is read here so the analysis sees its value at the moment of
        // confirmation.
        val hinted = st.hinted
        viewModelScope.launch {
            val o = engine("Analyzing your move…") { controller.humanMove(m, move, hinted) }
            applyHuman(o, from = m)
        }
    }

    fun hint() {
        val st = _state.value
        val m = st.match ?: return
        if (st.busy) return
        viewModelScope.launch {
            // On the human's turn in the rolling phase, a hint request rolls the dice instead.
            // Turn input is reset before the new dice are stored, and then the game flow
            // continues.
            if (m.game.phase == Phase.ROLLING && m.game.turn == 0) {
                setBusy("Rolling…")
                val rolled = controller.humanRoll(m)
                resetTurnInput()
                _state.update { it.copy(match = rolled, dice = rolled.game.dice) }
                continueFlow()
                return@launch
            }
            if (m.game.phase != Phase.MOVING || m.game.turn != 0 || options == null) return@launch
            setBusy("Calculating hint…")
            val o = options!!
            // The evaluation runs on the Default dispatcher, and busy is cleared only after it
            // returns.
            val evaluated = withContext(Dispatchers.Default) {
                if (!o.canMove) Move.NONE to 0f
                else {
                    // With allowCheatEntry the best move comes from bestByMcts; otherwise bestMove
                    // picks from a fresh analyze. The equity always comes from another analyze
                    // call.
                    val lines = if (m.settings.allowCheatEntry) controller.analyze(m) else null
                    val best = if (lines != null) withContext(Dispatchers.Default) { controller.bestByMcts(m) }
                        else withContext(Dispatchers.Default) { controller.bestMove(m, controller.analyze(m)) }
                    best.move to controller.bestEquity(controller.analyze(m))
                }
            }
            endBusy()
            applyHint(evaluated.first, evaluated.second, m)
        }
    }

    /** Toggle keep-rolling; turning it on resumes the game flow. */
    fun toggleKeepRolling() {
        val m = _state.value.match ?: return
        val on = !_state.value.keepRolling
        // The cube is captured on every toggle, whether it turns keep-rolling on or off.
        keepRollingCube = m.game.cube
        _state.update { it.copy(keepRolling = on) }
        if (on) continueFlow()
    }

    fun toggleMark() {
        val st = _state.value
        // The decision index is taken from the reviewed decision first, then from the feedback
        // decision. If neither exists, only marking mode is toggled.
        val at = st.viewing ?: st.feedbackDecision ?: run {
            _state.update { it.copy(marking = !it.marking) }; return
        }
        val m = st.match ?: return
        val g = m.game
        if (at !in g.decisions.indices) return
        val next = m.copy(game = g.copy(
            marked = if (at in g.marked) g.marked - at else g.marked + at))
        // In feedback (not review), the pending retry's marking flag is kept in step with the new
        // mark.
        if (st.viewing == null) retry = retry?.let { it.copy(marking = at in next.game.marked) }
        _state.update { it.copy(match = next) }
        viewModelScope.launch {
            // Unmarking passes the newErrorsMin setting to the repository.
            repo.saveCurrent(withAnalyzed(next))
            if (at in next.game.marked) repo.saveMarked(next, at)
            else repo.unmarkDecision(next, at, getSettings().newErrorsMin)
        }
    }

    fun viewBack() {
        val st = _state.value
        val m = st.match ?: return
        if (!st.canView) return
        val list = viewable(m)
        // The first step back from the live game goes to the latest viewable decision. With
        // viewable [2,5,9] and viewing at 5, it goes to 2.
        val to = if (st.viewing != null) list.lastOrNull { it < st.viewing } else list.lastOrNull()
        if (to != null) _state.update {
            // Entering review clears the live hint/preview overlays.
            it.copy(
                preview = null,
                previewSteps = emptyList(),
                selectedLine = null,
                analysis = null,
                cubeEval = null,
                viewing = to,
            )
        }
    }

    fun viewForward() {
        val st = _state.value
        val m = st.match ?: return
        val at = st.viewing ?: return
        // Stepping past the last decision yields null: with viewing at 9 of [2,5,9], review ends
        // and the live game shows.
        _state.update { it.copy(viewing = viewable(m).firstOrNull { i -> i > at }) }
    }

    fun backToGame() { _state.update { it.copy(viewing = null) } }

    fun toggleMeterNumbers() {
        _state.update { it.copy(meterNumbers = !it.meterNumbers) }
    }

    private fun viewable(m: MatchState) = viewableDecisions(m)

    companion object {
        fun resignText(type: WinType, m: MatchState): String {
            // The points are computed for player 0 with the current cube and rules. The label
            // pluralizes only when points exceed 1.
            val pts = Resignation.result(0, type, m.game.cube, m.rules).points
            val label = when (type) {
                WinType.SINGLE -> "a single game"; WinType.GAMMON -> "a gammon"
                WinType.BACKGAMMON -> "a backgammon"
            }
            return "$label (${pts} point${if (pts > 1) "s" else ""})"
        }
    }
}
