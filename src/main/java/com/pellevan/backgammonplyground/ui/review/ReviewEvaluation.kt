/*
 * Re-evaluates one reviewed turn and publishes the result to the review state. A turn with a cube
 * but no record only gets an in-memory cube evaluation. Any other turn has its decision
 * reanalyzed, written into the saved game and shown in place of the old game. Progress and message
 * in the state mark the start and end of the work, and every exit clears progress.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.AnalysisEngine
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.engine.Waiting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Re-evaluates the cube decision of a turn that has only a cube, otherwise the reviewed decision. */
internal class ReviewEvaluation(
    private val viewModel: ReviewViewModel,
    private val turnCube: TurnCube?,
    private val match: MatchEntity,
    private val decision: DecisionRecord,
    private val gameIndex: Int,
    private val index: Int,
    private val engine: AnalysisEngine,
    private val request: ReanalyzeRequest,
    private val cubeDepth: Int,
    private val done: String,
) {
    suspend operator fun invoke() {
        // The 0-to-1 progress pair marks work as running and clears the previous message; each
        // exit path below resets progress to null.
        viewModel._state.update { it.copy(progress = 0 to 1, message = null) }
        try {
            if (turnCube != null && turnCube.record == null) {
                // Cube-only turn: every cube option is scored. The evaluation
                // is kept in memory only and is not saved.
                val ctx = CubeContext(match.length, decision.score, decision.crawford, match.jacoby, decision.cube, decision.player)
                // The cube evaluation runs inside the shared engine runner under the analysis
                // waiting mode, using the injected engine at cubeDepth.
                val eval = viewModel.app.engine.run(waiting = Waiting.ANALYSIS) {
                    engine.cubeDecision(decision.board, ctx, cubeDepth)
                }
                // The record stays null and cube availability comes from the fresh evaluation, so
                // this cube-only turn remains on the in-memory path next time.
                viewModel._state.update { it.copy(turnCube = TurnCube(null, eval, eval.cubeAvailable), progress = null, message = done) }
                return
            }

            // Re-evaluate the turn's decision at the chosen depth.
            val (entity, game) = viewModel._state.value.games[gameIndex]
            // A turn cube with a record locates that record in the game's decision list by
            // equality. Otherwise the caller's index is used.
            val idx = turnCube?.record?.let { game.decisions.indexOf(it) } ?: index
            val re = Reanalysis(engine, request.checker.code, cubeDepth)
            val updated = viewModel.app.engine.run(waiting = Waiting.ANALYSIS) {
                re.decision(game.decisions[idx], match.length, match.jacoby)
            }
            // Prefer the persisted copy of the game, falling back to the one shown.
            val (persistedEntity, persistedGame) = viewModel.app.repository.savedGame(match.id, entity.number) ?: (entity to game)
            // The new record replaces the one at the same position in the persisted list.
            val withNew = persistedGame.decisions.toMutableList().also { it[idx] = updated }
            val fresh = persistedGame.copy(decisions = withNew)
            val freshEntity = viewModel.app.repository.saveReanalyzedGame(persistedEntity, fresh, match.length)
            viewModel._state.update { s ->
                val games = s.games.toMutableList().also { it[gameIndex] = freshEntity to fresh }
                // When a turn cube was shown, it is rebuilt from the updated record, and
                // availability falls to false when no cube evaluation is present.
                val tc = if (turnCube != null) TurnCube(updated, updated.cubeEval, updated.cubeEval?.cubeAvailable ?: false) else s.turnCube
                s.copy(games = games, turnCube = tc, progress = null, message = done)
            }
        } catch (c: CancellationException) {
            viewModel._state.update { it.copy(progress = null, message = "Stopped.") }
            // Rethrowing lets cancellation reach the calling coroutine instead of falling into the
            // generic failure handler below.
            throw c
        } catch (t: Throwable) {
            viewModel._state.update { it.copy(progress = null, message = "Evaluation failed: ${t.message}") }
        }
    }
}
