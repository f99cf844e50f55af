package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.data.QuizTheirCube
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives a quiz over positions: holds the current problem in a state flow, rebuilds the board and
 * dice display as the user enters steps, and passes finished move or cube answers to answer().
 */
class QuizViewModel(
    private val app: PlyGroundApp,
    savedState: SavedStateHandle,
) : ViewModel() {
    // When set, the quiz runs a mastery set (see `SetQuizSpec`) and analyses are saved to the set.
    private val set = savedState.get<String>(QuizArg)?.let { id ->
        SetMode.decode(id)?.let(SetQuizSpec.Companion::of)
    }

    // A position detached from the user's collection: its analysis is never saved.
    private val detached = savedState.get<String>(DetachedPositionArg) != null

    /**
     * Starts as warming up until a problem is loaded; all UI state is read and changed through
     * this flow.
     */
    private val _state = MutableStateFlow(QuizState(warmingUp = true))
    /**
     * Legal-move data for the current problem; while it is null, apply() and done() do nothing.
     */
    private var options: MoveOptions? = null

    private fun apply(steps: List<Step>) {
        val opts = options ?: return
        val poss = _state.value.current?.position ?: return
        // The board is rebuilt from the problem's starting board on every call, so steps must be
        // the whole move so far, not just the newest step.
        val board = steps.fold(poss.board) { b, s -> b.applyStep(0, s) }
        val complete = opts.isComplete(steps)
        _state.update {
            it.copy(
                steps = steps,
                movableFrom = if (complete) emptySet() else opts.movableFrom(steps),
                board = board,
                dim = dim(opts, steps, it.diceOrder, complete),
                moveComplete = complete,
            )
        }
    }

    /** What to show beside the pips: each die's fade (1 = used).
     *  A double collapses to two dice that fill up as its four moves are used;
     *  singles follow the dice order. Cube-only positions have no dice to show. */
    private fun dim(opts: MoveOptions, steps: List<Step>, order: List<Int>, complete: Boolean): List<Float> {
        // Fewer than two dice in the order means a cube-only position, so no dice are shown.
        if (order.size < 2) return emptyList()
        // When no move is possible, both dice stay unfaded.
        if (!opts.canMove) return listOf(0f, 0f)
        if (complete) return listOf(1f, 1f)
        val used = opts.usedDice(steps)
        if (order[0] == order[1]) {
            // A double fills the first die over its first two moves, then the second; with three
            // moves used this gives [1.0, 0.5].
            return listOf(minOf(used.size, 2) / 2f, maxOf(0, used.size - 2) / 2f)
        }
        // Each die fades by its own value, so with order [5, 3] and a used 5 the result is [1.0,
        // 0.0].
        return order.map { if (it in used) 1f else 0f }
    }

    private fun flash() {
        _state.update { it.copy(flash = true) }
        // The flash clears itself after 450 ms without blocking the caller.
        viewModelScope.launch {
            delay(450)
            _state.update { it.copy(flash = false) }
        }
    }

    fun done() {
        val opts = options ?: return
        val st = _state.value
        // Refuses an unfinished move, a call while busy, or a second answer once a result is
        // shown.
        if (!st.moveComplete || st.busy || st.result != null) return
        // With no legal move, the empty move is what gets checked.
        answer(if (opts.canMove) Move(st.steps) else Move.NONE, null)
    }

    /** Answer the cube question of a cube-only position. */
    fun answerCube(k: DecisionKind) {
        val st = _state.value
        if (st.busy || st.result != null) return
        if (st.current?.position?.dice != null) return // not a cube-only position
        // THEN_DOUBLE quizzes keep the response and ask the double claim next.
        if (k.isResponse && st.settings.quizTheirCube == QuizTheirCube.THEN_DOUBLE) {
            _state.update { it.copy(firstCube = k) }
            return
        }
        answer(null, k)
    }

    /** The THEN_DOUBLE sequel: answers the double claim for the kept cube response. */
    fun answerDoubleClaim(right: Boolean) {
        val st = _state.value
        // Does nothing unless answerCube has first stored a response.
        val k = st.firstCube ?: return
        if (st.busy || st.result != null) return
        answer(null, k, right = right)
    }

    /**
     * Full cube answer for a cube-only position: the answer's kind is checked along with the
     * answer itself.
     */
    fun answerCube(c: CubeAnswer, partial: Boolean = false) {
        val st = _state.value
        if (st.busy || st.result != null) return
        if (st.current?.position?.dice != null) return // not a cube-only position
        answer(null, c.kind, c, partial)
    }

    /**
     * Saves the analysis of a problem: to the set when running one, otherwise to the positions,
     * except for a detached position.
     */
    private suspend fun keepAnalysis(id: Long, a: PositionAnalysis) {
        // A running set takes precedence over the detached flag.
        when {
            set != null -> app.sets.setAnalysis(id, a)
            detached -> {}
            else -> app.positions.setAnalysis(id, a)
        }
    }

}
