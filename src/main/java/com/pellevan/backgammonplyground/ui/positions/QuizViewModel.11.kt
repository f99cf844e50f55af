/*
 * Runs a quiz over saved backgammon positions: a queue of cards, the current card with its judged
 * result, a history of answered cards and a transient message, all held in one QuizState flow.
 * `next` moves the current card into the history and advances the queue, while `back` and
 * `forward` only move a `viewing` index through that history. Work that suspends runs in
 * `viewModelScope` and sets `reanalyzing` while it runs, which blocks further edits. `cardToken`
 * lets that work detect that the user has since moved to another card.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.data.QuizVerdict
import com.pellevan.backgammonplyground.ui.review.ReviewView
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(
    val app: PlyGroundApp,
    // The saved quiz set being practised, if any.
    private val set: SetQuizSpec?,
    private val detached: Boolean,
) : ViewModel() {

    private val _state = MutableStateFlow(QuizState())

    /**
     * The UI reads this view; sharing stops five seconds after the last collector leaves, and
     * `_state.value` is the starting value.
     */
    val state: StateFlow<QuizState> = _state.stateIn(this.viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), _state.value)

    /**
     * Bumped by `next`, so a launched job that captured an older value knows its card is no longer
     * current.
     */
    private var cardToken = 0

    /** Sets the saved answer to the best play (or clears it) and judges the card again. */
    fun changeSavedAnswer(toBest: Boolean) {
        val st = _state.value
        val old = st.result ?: return
        val sp = st.current ?: return
        // Only when the card has a saved answer note and nothing else is being analysed.
        if (old.savedNote == null || st.reanalyzing || detached) return
        val a = old.analysis
        val p = sp.position
        // The best checker play if there is one, else the best cube action or cube answer.
        val best = if (!toBest) null else a.checker?.candidates?.firstOrNull()?.let { MyAnswer(it.move) }
            ?: if (p.doubled) bestCube(p, a)?.let { MyAnswer(cubeAction = it) }
            else cubeAnswerChoices(p).minByOrNull { my -> answerError(p, a, my) ?: Float.MAX_VALUE }
        // Nothing could be found to save, so the card is left untouched and `reanalyzing` is never
        // set.
        if (toBest && best == null) return
        val myAnswer = best
        val token = cardToken
        _state.update {
            it.copy(
                reanalyzing = true,
                message = null,
            )
        }
        viewModelScope.launch {
            try {
                app.positions.setAnswer(sp.id, myAnswer)
                val updated = sp.copy(myMove = myAnswer)
                // Store the answer, then judge the card again against it.
                val notice = if (myAnswer == null) "Saved answer cleared." else "Saved answer: ${answerText(p, myAnswer)}."
                rejudge(updated, a, old, engine = null, message = notice, note = null, token = token)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.error("Quiz: the saved answer could not be changed", e)
                // A failure on a card the user has already left must not overwrite the new card's
                // state.
                if (token == cardToken) {
                    _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
                }
            }
        }
    }

    fun next() {
        val st = _state.value
        val result = st.result ?: return
        val current = st.current ?: return
        val missed = result.verdict == QuizVerdict.WRONG
        // A missed position goes back to the end of the queue when repeats are on.
        val repeat = missed && st.settings.quizRepeat && !result.deleted && result.removed == null
        // For example, with queue [A, B, C] and A missed while repeats are on, the queue becomes
        // [B, C, A]; otherwise it becomes [B, C].
        val queue = st.queue.drop(1) + if (repeat) listOf(current) else emptyList()
        AppLog.i("Quiz: next after position ${current.id}" + if (st.reanalyzing) " (analyze again still running)" else "")
        // Bumped before the state changes, so a job still running for the old card sees a
        // mismatch.
        cardToken++
        _state.update {
            it.copy(
                queue = queue,
                reanalyzing = false,
                ending = false,
                stairs = null,
                finished = queue.isEmpty(),
                history = it.history + QuizCard(current, result),
                viewing = null,
            )
        }
        if (queue.isNotEmpty()) show()
    }

    /** Searches a play of a past card to the depth of the best play. */
    private fun deepenPast(at: Int, i: Int) {
        val st = _state.value
        val card = st.history.getOrNull(at) ?: return
        val ch = card.result.analysis.checker ?: return
        val c = ch.candidates.getOrNull(i) ?: return
        val p = card.position.position
        val dice = p.dice ?: return
        if (st.reanalyzing) return
        // Only a candidate searched shallower than the first, best candidate can be deepened.
        if (c.plies == ch.candidates.first().plies) {
            _state.update { it.copy(message = "That play is already searched to full depth.") }
            return
        }
        _state.update {
            it.copy(
                reanalyzing = true,
                message = null,
            )
        }
        viewModelScope.launch {
            try {
                val deeper = app.engines.deepen(p, dice, c, ch.candidates.first().plies)
                val analysis = card.result.analysis.copy(
                    checker = ch.copy(candidates = ch.candidates.map { if (it == c) deeper else it }),
                )
                val updated = card.copy(result = card.result.copy(analysis = analysis))
                // The update reads the latest state `s`, so changes made during the search survive
                // and only entry `at` is replaced.
                _state.update { s ->
                    s.copy(
                        history = s.history.mapIndexed { k, old -> if (k == at) updated else old },
                        reanalyzing = false,
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.error("Quiz: deepening a past play failed", e)
                _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
            }
        }
    }

    /** Steps back to the previous card in the history. */
    fun back() {
        _state.update {
            // A null `viewing` means the live card, so the first step back lands on the newest
            // history entry. With three entries it lands on index 2, and at index 0 it stays put.
            val at = it.viewing ?: it.history.size
            if (at <= 0) return@update it
            it.copy(viewing = at - 1, view = ReviewView.ARROWS, selected = null)
        }
    }

    fun forward() {
        _state.update {
            val at = it.viewing ?: return@update it
            it.copy(
                viewing = if (at + 1 < it.history.size) at + 1 else null,
                view = ReviewView.ARROWS,
                selected = null,
            )
        }
    }

    /** Files a saved position under the given set of folders. */
    fun moveToFolders(id: Long, folders: Set<Long>) {
        // In detached mode no saved position is changed.
        if (detached) return
        viewModelScope.launch {
            app.positions.setCategories(id, folders)
            _state.update {
                it.copy(
                    message = if (folders.isEmpty()) "Out of all folders." else "Moved.",
                )
            }
        }
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    fun setView(v: ReviewView) = _state.update { it.copy(view = v) }

}
