/*
 * Keeps the state of a position quiz in one state flow and reruns the engine on the shown card
 * when asked. reanalyze reads that state, marks it busy and launches a coroutine that analyzes the
 * position, logs timing, stores the analysis, rejudges the saved answer and hands everything to
 * rejudge. cardToken is captured before the work starts and compared afterwards, so a late failure
 * on an old card sets no error. The work field holds the running job.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.QuizVerdict
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.ui.review.ReanalyzeRequest
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(
    val app: PlyGroundApp,
    // The set being quizzed, if any; a detached quiz does not write back to the library.
    internal val set: SetQuizSpec?,
    internal val detached: Boolean,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so each step replaces the whole state at once.
     */
    private val _state = MutableStateFlow(QuizState())

    /** Identifies the shown card, so finished work can tell whether the quiz has moved on. */
    private var cardToken = 0
    private var work: Job? = null

    /**
     * Analyzes the shown position again with the engine and depths of [r], stores
     * the new analysis and rejudges the saved answer against it.
     */
    fun reanalyze(r: ReanalyzeRequest) {
        // The method returns without doing anything unless there is a result and a current
        // position. It also returns if a reanalysis is already running, so a repeated request
        // cannot start a second job.
        val shown = _state.value
        val result = shown.result ?: return
        val position = shown.current ?: return
        if (shown.reanalyzing) return
        val settings = shown.settings
        // Captured before launching. Later comparisons with cardToken show whether the same card
        // is still shown.
        val token = cardToken
        _state.update { it.copy(reanalyzing = true, pickingReanalysis = false, errorMessage = null) }
        work = viewModelScope.launch {
            // Milliseconds from the monotonic clock, used only for the timing log.
            val started = System.nanoTime() / 1000000
            val watchdog = watchdog("analyze again of position ${position.id} (${position.position.xgid})")
            AppLog.i(
                "Quiz: analyze again, position ${position.id}, " +
                    "${r.engine.label} ${r.checker.label()} / " +
                    "${r.cube.label(true)}, ${position.position.xgid}",
            )
            try {
                val p = position.position
                // The kept moves plus the answer's move, so the analysis covers them.
                val moves = keepMoves(position) + listOfNotNull(result.move)
                val fresh = analyzePosition(
                    app, p, r.engine, r.checker, r.cube,
                    Waiting.ANALYSIS, moves,
                )

                val took = System.nanoTime() / 1000000 - started
                AppLog.i(
                    "Quiz: analyze again of position ${position.id} done in $took ms" +
                        if (token == cardToken) "" else " (the quiz had moved on)",
                )

                // Store the analysis only while the position is still in the library
                // and the quiz is not detached.
                val attached = !result.deleted && result.removed == null && !detached
                if (attached) app.positions.setAnalysis(position.id, fresh)
                // The set's copy is updated too.
                if (set != null) app.sets.setAnalysis(position.id, fresh)

                // Rejudge the saved answer against the new analysis.
                var saved: SavedAnswerNote? = null
                val answer = position.answer
                if (answer != null && attached) {
                    val cost = answerCost(p, fresh, answer, settings)
                    if (cost != null) {
                        // The library average is fetched only when the verdict rule needs it.
                        val average = if (settings.quizNeedsAverage) libraryAverageError(app) else null
                        val verdict = settings.quizVerdict(cost, average)
                        // A right answer needs no note.
                        if (verdict != QuizVerdict.RIGHT) {
                            // The note keeps the answer as text and its cost divided by factorOf
                            // of the position.
                            saved = SavedAnswerNote(
                                answerText(p, answer),
                                cost / factorOf(p),
                            )
                        }
                    }
                }

                rejudge(
                    position, fresh, result, r.engine,
                    "Analyzed again: ${fresh.label}.",
                    saved,
                    token,
                )
                AppLog.i("Quiz: position ${position.id} judged again")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends as cancelled instead of
                // showing an analysis error.
                if (e is CancellationException) throw e
                AppLog.error("Quiz analysis failed", e)
                // An error from a card that is no longer shown is only logged.
                if (token == cardToken) {
                    _state.update { it.copy(reanalyzing = false, errorMessage = "Analysis failed: ${e.message}") }
                }
            } finally {
                // The watchdog is cancelled on success, failure and cancellation alike, so it
                // cannot fire after the work has ended.
                watchdog.cancel()
                _state.update { it.copy(pickingReanalysis = false) }
            }
        }
    }
}
