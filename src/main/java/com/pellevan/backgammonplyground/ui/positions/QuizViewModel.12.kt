/*
 * Holds the quiz screen's state in one StateFlow and applies the user's delete, learn, favourite
 * and undo actions to the position on screen. Each action reads the current position and its
 * result from a state snapshot and returns early when the action does not apply. It then calls the
 * positions store in viewModelScope and mirrors the outcome locally: the result flags, the deleted
 * and learned counters, and the gone set of ids taken out of the quiz. A detached instance starts
 * without loading and ignores every action except candidate selection and undoDelete.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.AnalysisSettings
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.DeletedPosition
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.SearchEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(
    private val detached: Boolean = false,
) : ViewModel() {
    /**
     * Loading starts true unless detached, and the active tag starts at ALL.
     */
    private val _state = MutableStateFlow(QuizState(loading = !detached, active = QuizTag.ALL))
    /**
     * Ids taken out of the quiz in this session; delete adds one, and un-learning, putting back,
     * restoring or favouriting a hand-learned position removes it again.
     */
    private val gone = mutableSetOf<Long>()

    /** Pick (or clear) the chosen candidate index. */
    fun selectCandidate(i: Int?) = _state.update { it.copy(chosenIndex = i) }

    /** Delete the current quiz position, keeping it so the delete can be undone. */
    fun deleteCurrent() {
        if (detached) return
        val st = _state.value
        val r = st.result ?: return
        val cur = st.current ?: return
        if (r.deleted || r.removed != null) return // already deleted — nothing to do
        viewModelScope.launch {
            // If the store returns null, nothing changes locally; the returned record is what
            // undoDelete later receives.
            val saved = app.positions.removeForUndo(cur.id) ?: return@launch
            gone.add(cur.id)
            _state.update {
                // Reflect the delete on the board result.
                val e = if (it.current?.id == cur.id) it.result?.copy(removed = saved) else it.result
                // lastDeleted keeps the record so an undo can be offered, and the deleted counter
                // grows by one.
                it.copy(result = e, lastDeleted = saved, deleted = it.deleted + 1)
            }
        }
    }

    /** Learn the current quiz position, or un-learn it again. A removed or favourite position is left
     *  alone, and a deleted one can only be un-learned when it was learned by hand. [resetCounters]
     *  restarts the position's counters when un-learning. */
    fun toggleLearned(resetCounters: Boolean = false) {
        if (detached) return
        val st = _state.value
        val r = st.result ?: return
        val cur = st.current ?: return
        // Because a favourite returns two lines below, reaching the launch with unlearn true means
        // the position was learned by hand.
        val unlearn = r.learnedByHand || r.favourite            // removing a hand-learn OR a favourite
        if (r.removed != null) return                           // already removed — nothing to undo
        if (r.favourite) return                                 // a favourite in the quiz must be unfavourited first
        if (r.deleted && !unlearn) return              // deleted and not learned by hand — nothing to undo
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val ok = if (unlearn) {
                // Counters are reset only when asked and the position has a plan or a learnedAt
                // time; with resetCounters true but both null, reset is false.
                val reset = resetCounters && st.current?.let { it.plan != null || it.learnedAt != null } == true
                app.positions.unlearn(listOf(cur.id), resetCounters = reset).also { sr ->
                    if (reset && sr.applied) st.current?.copy(correctCount = 0, attemptCount = 0, nextDueAt = now, lastSeenAt = now)?.let {
                        app.tileEngine.resetTile(it)
                    }
                }
                gone.remove(cur.id)
                true
            } else if (r.deleted) {
                app.positions.putBackLearned(listOf(cur.id))
                gone.remove(cur.id)
                true
            } else {
                // A plain learn leaves gone unchanged.
                app.positions.markLearned(listOf(cur.id))
                true
            }
            if (ok) {
                _state.update {
                    // Reflect an un-learn locally on the board result; a learn keeps the result as-is.
                    val er = if (unlearn) it.result?.copy(deleted = false, learnedByHand = false) else it.result
                    // Both counters drop by one only on an un-learn; for example, deleted 3 and
                    // learned 2 become 2 and 1, while a learn leaves them as they are.
                    it.copy(result = er, lastDeleted = null, deleted = it.deleted - if (unlearn) 1 else 0, learned = it.learned - if (unlearn) 1 else 0)
                }
            }
        }
    }

    /** Put a learned position back into the quiz and reflect the un-learn on its history row.
     *  [resetCounters] is passed on to the repository. */
    fun putBack(id: Long, resetCounters: Boolean) {
        if (detached) return
        viewModelScope.launch {
            // resetCounters is passed through as given, without the plan or learnedAt check that
            // toggleLearned applies.
            app.positions.unlearn(listOf(id), resetCounters)
            gone.remove(id)
            _state.update {
                // Only the history row with this id that is marked deleted is cleared; other rows
                // stay as they are.
                val hist = it.history.map { c ->
                    if (c.position.id == id && c.result.deleted) c.copy(result = c.result.copy(deleted = false, learnedByHand = false)) else c
                }
                // maxOf keeps both counters from going below zero.
                it.copy(history = hist, deleted = maxOf(it.deleted - 1, 0), learned = maxOf(it.learned - 1, 0))
            }
        }
    }

    /**
     * Flips the favourite mark of the current position; removed positions are ignored, and deleted
     * ones are handled only when learned by hand.
     */
    fun toggleFavourite() {
        if (detached) return
        val st = _state.value
        val r = st.result ?: return
        val cur = st.current ?: return
        if (r.removed != null) return // already removed — nothing to mark
        if (r.deleted && !r.learnedByHand) return // a deleted position only when it was learned by hand
        viewModelScope.launch {
            app.positions.setFavourite(cur.id, !r.favourite)
            // Favouriting a hand-learned position brings it back into the quiz; mirror that locally.
            if (r.learnedByHand) gone.remove(cur.id)
            // A hand-learned position leaves the deleted and learned counts, so both drop by one.
            val dl = if (r.learnedByHand) 1 else 0
            _state.update {
                it.copy(
                    result = it.result?.copy(favourite = !r.favourite, deleted = false, learnedByHand = false),
                    deleted = it.deleted - dl, learned = it.learned - dl,
                )
            }
        }
    }

    /** Restore a deleted position and undo its delete in the local state. */
    fun undoDelete(d: DeletedPosition) {
        // Unlike the other actions, this runs even when detached.
        viewModelScope.launch {
            app.positions.restore(d)
            gone.remove(d.entity.id)
            // The result's removed record is cleared only when it is the same record being
            // restored.
            _state.update {
                it.copy(
                    lastDeleted = null,
                    deleted = maxOf(it.deleted - 1, 0),
                    result = if (it.result?.removed == d) it.result.copy(removed = null) else it.result,
                )
            }
        }
    }

    /** Look-ahead label of a position: its id, then its analysis label or "new". */
    private fun lookAheadLabel(it: SavedPosition): String =
        "${it.id}" + (if (it.analysis == null) " new" else " " + it.analysis.shownLabel)

    /** Equity of [move] as played, analyzed at [c]'s plies with the settings' cube depth. */
    private fun analyzePlayedEquity(c: CheckerAnalysis, s: Settings, p: StudyPosition, move: Move, run: SearchEngine): Float =
        MatchController(run, DiceSource.secure(), AnalysisSettings(c.plies, s.cubeDepth.code)).analyzeChecker(p.board, p.ctx(), p.dice!!, move, c.plies).playedEquity
}
