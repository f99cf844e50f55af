/*
 * Chooses which candidate play a tapped entry applies. It ranks moves at depth 1 with the entry's
 * dice. It then takes the first ranked move whose resulting board equals some play's board,
 * falling back to the first play.
 */
package com.pellevan.backgammonplyground.ui.position

import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.PlayEntry
import com.pellevan.backgammonplyground.core.TapPlays

import kotlinx.coroutines.CoroutineScope

/** Picks the tapped [e]ntry's play path, preferring the engine's highest-ranked matching move. */
private class TapPlayTask(
    private val plays: List<TapPlays.PointPlay>,
    private val viewModel: PositionViewModel,
    private val st: PositionState,
    private val e: PlayEntry,
) {
    suspend fun run(scope: CoroutineScope) {
        val ranked = runCatching {
            viewModel.app.engine.run(st.engine) { engine ->
                engine.rankMoves(st.board, st.ctx(), e.d1, e.d2, Depth(1).code, null).candidates
            }
        }.getOrDefault(emptyList())
        val choice = ranked.firstNotNullOfOrNull { c ->
            val target = st.board.applyMove(st.onRoll, c.move)
            plays.firstOrNull { st.board.applyMove(st.onRoll, it.move) == target }
        } ?: plays.first()
        // The choice is applied only if steps are unchanged since the snapshot and no play is set.
        if (viewModel._state.value.steps == st.steps &&
            viewModel._state.value.play == null
        ) {
            viewModel.setSteps(choice.steps)
        }
    }
}
