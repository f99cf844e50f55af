/*
 * Reanalyzes the wanted decisions of the games that the repository returns for a game id. The
 * engine and depths come from the request when there is one, and from the settings otherwise. The
 * wanted decisions are counted first, so progress and the work entry can show how many are done
 * out of the total. Each game is saved once all its decisions are done, and the caller's state
 * holders get the progress, a reviewed count and a message.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.review.ReanalyzeRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Analyzes the wanted decisions of the selected games in the background, one game at a time.
 * Decisions that are not wanted are kept as they are.
 */
internal suspend fun startGameQuizAnalysis(
        request: ReanalyzeRequest?,
        settings: Settings,
        app: PlyGroundApp,
        match: MatchEntity,
        gameId: Long,
        progress: MutableState<Pair<Int, Int>?>,
        reviewJob: MutableState<Job?>,
        reviewed: MutableState<Int>,
        reviewMessage: MutableState<String>
) {
    val engine = request?.engine ?: settings.analysisEngine
    val evaluator = app.engine.of(engine)
    // The boolean tells the settings whether the match has a positive length.
    val checker = request?.checker ?: settings.checkerDepth(match.length > 0)
    val cube = request?.cube ?: settings.cubeDepth(match.length > 0)
    val scope = Reanalysis(evaluator, checker.code, cube.code)
    // With no request, only records that Reanalysis.isUnanalyzedCpu accepts are wanted; with a
    // request, scope decides using request.cpu.
    fun wanted(record: DecisionRecord): Boolean =
            if (request == null) Reanalysis.isUnanalyzedCpu(record)
            else scope.wanted(record, request.cpu)
    val games = app.repository.games(gameId)
    // For example, two games with 3 and 2 wanted decisions give a total of 5, so progress starts
    // at 0 to 5.
    val total = games.sumOf { (_, state) -> state.decisions.count(::wanted) }
    progress.value = 0 to total
    var done = 0
    try {
        games.forEach { (entity, state) ->
            if (state.decisions.none(::wanted)) return@forEach
            // The copy keeps unwanted records at their indices, so only the wanted indices are
            // replaced.
            val updatedDecisions = state.decisions.toMutableList()
            state.decisions.forEachIndexed { index, record ->
                if (!wanted(record)) return@forEachIndexed
                // The entry is put again before each decision with the remaining count, for
                // example 5 - 2 = 3 after two are done; its cancel action cancels the job held in
                // reviewJob.
                app.work.put(WorkItem(
                        "gamequiz", WorkKind.REANALYSIS,
                        "Match analysis for the game quiz", total - done, total,
                        stop = {
                            AppLog.i("Game quiz analysis stopped from Data and help")
                            reviewJob.value?.cancel()
                        }
                ))
                updatedDecisions[index] = withContext(
                        EngineLabel("Game quiz: decision ${index + 1}", true)
                ) { runQuizAnalysis(app, engine, scope, record, match) }
                done++
                progress.value = done to total
            }
            // Write one finished game at a time: a cancellation between games keeps what
            // is done.
            app.repository.saveReanalyzedGame(
                    entity, state.copy(decisions = updatedDecisions), match.length)
        }
        // The reviewed count goes up on a normal finish and on cancellation, but not on other
        // failures.
        reviewed.value += 1
    } catch (cancelled: CancellationException) {
        reviewMessage.value = "Stopped. What was analyzed so far is kept."
        reviewed.value += 1
        // Rethrowing lets the cancellation reach the caller's coroutine.
        throw cancelled
    } catch (error: Throwable) {
        reviewMessage.value = "Analysis failed: ${error.message}"
    } finally {
        // Progress is cleared and the work entry removed on every exit path.
        progress.value = null
        app.work.remove("gamequiz")
    }
}
