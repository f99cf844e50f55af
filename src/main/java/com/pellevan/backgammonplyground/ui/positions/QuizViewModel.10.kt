/*
 * Runs the position quiz's checker-play deepening and holds the quiz state in a shared
 * MutableStateFlow. A request is checked against the current state, then flagged as reanalyzing.
 * The deepened analysis is computed in a viewModelScope coroutine, stored, and handed back for
 * re-judging. A card token captured before launch ties the running work to the card it started on.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the position quiz.
 * [set] scopes the quiz to a position set (null ⇒ whole library). In [detached] mode the quiz
 * never writes analysis back to the library.
 */
class QuizViewModel(
    val app: PlyGroundApp,
    val set: SetQuizSpec?,
    val detached: Boolean,
    private val _state: MutableStateFlow<QuizState>,
) : ViewModel() {

    /** Bumped whenever the card changes; running work only updates the state if its token still matches. */
    private var cardToken = 0

    /** The active re-analysis, kept for cancellation. */
    private var work: Job? = null

    /** Deepens candidate [i] of the current checker decision to full depth, stores the deeper
     *  analysis and re-judges the answer. On a past position the deepening goes to [deepenPast]. */
    fun deepenCandidate(i: Int) {
        val s = _state.value
        val v = s.viewing
        // Past positions take their own path, even when no current result exists.
        if (v != null) return deepenPast(v, i)
        val r = s.result ?: return
        val cur = s.current ?: return
        val checker = r.analysis.checker ?: return
        val cand = checker.candidates.getOrNull(i) ?: return
        val dice = cur.position.dice ?: return
        // Only one re-analysis runs at a time; a second request while one is running is dropped.
        if (s.reanalyzing) return
        // The first candidate's ply count counts as full depth: if it is at 3 plies and candidate
        // i is too, nothing is searched.
        if (cand.plies == checker.candidates.first().plies) {
            _state.update { it.copy(message = "That play is already searched to full depth.") }
            return
        }
        // The token is captured before launch so results from a card the user has left can be
        // ignored.
        val token = cardToken
        _state.update { it.copy(reanalyzing = true, deepening = false, message = null) }
        work = viewModelScope.launch {
            val dog = watchdog("deepening a play of position ${cur.id} (${cur.position.xgid})")
            try {
            // The inner try handles failures, and the outer finally always stops the watchdog,
            // even on cancellation.
            try {
                val p = cur.position
                // Match and money play get their own cube depth, chosen by whether matchLength is
                // above 0.
                val cq = s.settings.cubeDepth(p.setup.matchLength > 0).code
                val full = deepenMove(app, null, p.board, 0, p.ctx(), dice, checker, cand.move, cq)
                val analysis = r.analysis.copy(checker = full)
                // The library copy is written only when the result is not deleted, has no removal
                // override and the quiz is not detached; the set copy is written whenever a set
                // scopes the quiz.
                if (!r.deleted && r.removed == null && !detached) app.positions.setAnalysis(cur.id, analysis)
                if (set != null) app.sets.setAnalysis(cur.id, analysis)
                val note = "Play searched to full depth."
                rejudge(cur, analysis, r, null, note, null, token)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled job ends instead of being reported as a
                // failed analysis.
                if (e is CancellationException) throw e
                AppLog.error("Quiz: deepening a play failed", e)
                if (token == cardToken) _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
            }
            } finally {
                dog.cancel()
                _state.update { it.copy(deepening = false) }
            }
        }
    }

    /** Keeps the saved answer: clears the override on the current result. */
    fun keepSavedAnswer() {
        // A null result stays null.
        _state.update { st -> st.copy(result = st.result?.copy(removed = null)) }
    }
}
