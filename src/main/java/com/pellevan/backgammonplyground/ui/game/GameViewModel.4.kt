/*
 * Runs the computer's side of a backgammon match and publishes the match to the UI through a state
 * flow. runCpu starts one coroutine that loops while side 1 must roll or move. For each step it
 * first asks aheadStep for a step computed in advance for that position, and otherwise asks the
 * controller. It then updates the shown match, animates or pauses, and goes on from the new
 * position. Doubling and resign offers end the loop and hand the match back to the player.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Phase
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    val controller = MatchController()

    private val _state = MutableStateFlow(GameUiState())

    /**
     * When non-null, the match advances by itself: no-move notices are skipped and continueFlow
     * runs after doubling or resign offers.
     */
    var autoMode: AutoMode? = null

    /**
     * runCpu returns early while this job is active, so only one turn loop runs at a time.
     */
    private var cpuJob: Job? = null

    /** Computer steps computed ahead of time, and the position they were computed for. */
    private var cpuSteps: List<Deferred<Triple<MatchState, MatchState, MatchController.CpuAction>>> = emptyList()
    private var cpuStepsFor: MatchState? = null

    /**
     * The precomputed step for this position, or null to compute it normally.
     * A failed step is logged (unless cancelled) and the precomputed steps are dropped.
     */
    private suspend fun aheadStep(m: MatchState): Pair<MatchState, MatchController.CpuAction>? {
        // The list is kept in a local so a failure clears cpuSteps only if it was not replaced
        // while awaiting.
        val jobs = cpuSteps
        // Each triple is (before, after, action). If the position matches a step's before, that
        // step is used; if it matches the after, the next step is checked. For steps A→B and B→C
        // called with B, the first step passes on its after, and the second returns C.
        jobs.forEach { job ->
            if (!job.isCompleted) _state.update { it.copy(busy = true, busyText = "Computer is thinking…") }
            val step = try {
                job.await()
            } catch (e: Exception) {
                if (e !is CancellationException) AppLog.error("Computer's steps ahead failed", e)
                if (cpuSteps === jobs) {
                    cpuSteps = emptyList()
                    cpuStepsFor = null
                }
                null
            } finally {
                // Busy is cleared even on failure or cancellation.
                _state.update { it.copy(busy = false, busyText = null) }
            }
            // A failed step yields null, so the caller computes the step normally.
            val (before, after, action) = step ?: return null
            if (m == before) return after to action
            if (m != after) return null
        }
        return null
    }

    /** Run the computer's turn while it is to move. */
    private fun runCpu() {
        if (cpuJob?.isActive == true) return
        cpuJob = viewModelScope.launch {
            delay(250)
            var m = _state.value.match ?: return@launch
            // The loop goes on while side 1 is to roll or move.
            while (m.game.turn == 1 && m.game.phase in setOf(Phase.PRE_ROLL, Phase.MOVING)) {
                // The position is held in a val so the lambda and the notation use the board
                // before the step.
                val fromM = m
                val (next, action) = aheadStep(fromM) ?: engine("Computer is thinking…") { controller.cpuStep(fromM) }
                when (action) {
                    is MatchController.CpuAction.Moved -> {
                        // Start working on the following steps before the move is animated.
                        thinkAhead(next)
                        animateCpuMove(fromM.game.board, action.move)
                        val text = if (action.move.isEmpty()) "Computer cannot move."
                        else "Computer plays ${MoveNotation.format(fromM.game.board, 1, action.move)}."
                        if (action.move.isEmpty() && autoMode == null)
                            showNotice(BoardNotice(BoardNotice.Kind.NO_MOVE, "Computer can't move", "Rolled ${fromM.game.dice}"))
                        setMatch(next, text)
                        _state.update { it.copy(messageDice = fromM.game.dice) }
                        m = next
                    }
                    is MatchController.CpuAction.Rolled -> {
                        setMatch(next, "Computer rolls ${next.game.dice}.", false)
                        // The pause is at least 150 + 250 = 400 ms, or stepMillis + 250 if larger;
                        // for example, 300 gives 550 ms.
                        delay(max(settings.animation.stepMillis, 150L) + 250)
                        m = next
                    }
                    is MatchController.CpuAction.NeedsDice -> {
                        enterDice(false, 1)
                        val rolled = engine { controller.cpuRoll(next) }
                        setMatch(rolled, "Computer rolls ${rolled.game.dice}.", false)
                        delay(max(settings.animation.stepMillis, 150L) + 250)
                        m = rolled
                    }
                    is MatchController.CpuAction.Doubled -> {
                        setMatch(next, "Computer doubles to ${fromM.game.cube.value * 2}.")
                        // In auto mode the match goes on by itself.
                        if (autoMode != null) continueFlow()
                        // Leaving here skips the final continueFlow, so outside auto mode the
                        // player must answer the offer.
                        return@launch
                    }
                    is MatchController.CpuAction.OffersResign -> {
                        setMatch(next, "Computer offers to resign ${resignText(action.type, next)}.")
                        if (autoMode != null) continueFlow()
                        return@launch
                    }
                }
            }
            // This is reached once the turn passes or the phase leaves PRE_ROLL and MOVING.
            continueFlow()
        }
    }
}
