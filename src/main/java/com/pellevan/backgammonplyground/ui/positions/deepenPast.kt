/*
 * Runs a full-depth search of one recorded play of an already answered card and writes the result
 * back to storage and quiz history. Only the checker part of the card's stored analysis is
 * replaced. The library and set writes are independent of each other, and the shared state flow is
 * then updated atomically. Failures other than cancellation are logged and shown to the user as a
 * message.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.StudyPosition

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Searches a past answered card's recorded play at full depth ([deepenMove]) and stores the
 * deepened checker analysis: in the library unless the view model is detached or the card is
 * deleted/removed, and in the current set if there is one. The history entry at [at] is then
 * updated with the new analysis.
 */
private suspend fun QuizViewModel.deepenPast(
    card: QuizCard,
    p: StudyPosition,
    dice: Dice,
    ch: CheckerAnalysis,
    c: Candidate,
    st: QuizState,
    at: Int,
) {
    try {
        AppLog.i("Quiz: deepening a play of answered card ${card.position.id} (${p.xgid})")
        val fullChecker = deepenMove(
            app, null, p.board, 0, p.ctx(), dice, ch, c.move,
            st.settings.cubeDepth(p.setup.matchLength > 0).code,
        )
        val full = card.result.analysis.copy(checker = fullChecker)
        if (!detached && !card.result.deleted && card.result.removed == null) {
            app.positions.setAnalysis(card.position.id, full)
        }
        if (set != null) {
            app.sets.setAnalysis(card.position.id, full)
        }
        _state.update { s ->
            val h = s.history.toMutableList()
            // The size check means an index at or past the end of history leaves history unchanged
            // and only sets the message.
            if (at < h.size) h[at] = card.copy(result = card.result.copy(analysis = full))
            s.copy(message = "Play searched to full depth.", history = h)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that coroutine cancellation still propagates instead of
        // being reported as a failed analysis.
        if (e is CancellationException) throw e
        AppLog.error("Quiz: deepening a play of an answered card failed", e)
        _state.update { it.copy(deepening = false, message = "Analysis failed: ${e.message}") }
    }
}
