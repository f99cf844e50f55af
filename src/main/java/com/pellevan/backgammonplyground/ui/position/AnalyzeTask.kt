/*
 * Runs one engine analysis on a snapshot of position state and writes the outcome back into the
 * view model's state. With both dice set, a MatchController ranks checker plays; without dice, the
 * engine prices the cube instead. The result is a pair in which only one half is non-null. On
 * success the analyzing flag is cleared and the selection is set. On any thrown failure the flag
 * is cleared and the message is stored.
 */
package com.pellevan.backgammonplyground.ui.position

import com.pellevan.backgammonplyground.core.AnalysisEngine
import com.pellevan.backgammonplyground.core.AnalysisSettings
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.engine.Waiting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Ranks moves with the live dice, or prices the cube, off state snapshots. */
private class AnalyzeTask(
    private val viewModel: PositionViewModel,
    private val st: PositionState,
) {
    suspend fun run(scope: CoroutineScope) {
        val plies = st.checkerDepth.code
        val cubePlies = st.cubeDepth.code
        val ctx = st.ctx()
        // hasDice must imply both entries are non-null; this runs before runCatching, so a null
        // die throws out of run.
        val dice = if (st.hasDice) Dice(st.dice[0]!!, st.dice[1]!!) else null
        val result = runCatching {
            // A failed AnalysisEngine cast also lands in runCatching and becomes the failure
            // message.
            viewModel.app.engine.run(st.engine, Waiting.ANALYSIS) { engine ->
                if (dice != null) {
                    val controller = MatchController(
                        engine as AnalysisEngine,
                        DiceSource.secure(),
                        AnalysisSettings(plies, cubePlies),
                    )
                    // An empty play counts as none, so only a non-empty play reaches
                    // analyzeChecker.
                    val played = st.play?.takeIf { !it.isEmpty() }
                    controller.analyzeChecker(st.board, ctx, dice, played, plies) to null
                } else {
                    null to engine.cubeDecision(st.board, ctx, cubePlies)
                }
            }
        }
        result.fold(
            onSuccess = { (c, e) ->
                viewModel._state.update {
                    // The selection index is taken from the state as it looks with the new result.
                    val withResult = it.copy(checker = c, cube = e)
                    it.copy(
                        analyzing = false,
                        selectedIndex = withResult.playIndex ?: 0,
                        checker = c, cube = e,
                        error = if (c?.candidates?.isEmpty() == true)
                            "No legal move with this roll." else null,
                    )
                }
            },
            onFailure = { err ->
                viewModel._state.update {
                    it.copy(analyzing = false, error = "Analysis failed: ${err.message}")
                }
            },
        )
    }
}
