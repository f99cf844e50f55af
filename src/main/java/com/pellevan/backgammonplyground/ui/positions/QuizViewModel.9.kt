/*
 * Holds the quiz screen's state and re-grades an already judged card against a given analysis.
 * rejudge rebuilds the cube answer that was asked, grades the old move and cube answer again, and
 * writes a changed verdict to the Sets score and the library when this run allows it. It then
 * merges the new result into the state flow, either on the card still shown or on its history row.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * A null set, or a friend set, skips the Sets score update. Both detached and a false keep stop
 * rejudge from correcting the library entry.
 */
class QuizViewModel(
    private val app: PlyGroundApp,
    private val set: SetQuizSpec? = null,
    private val detached: Boolean = false,
    private val keep: Boolean = true,
) : ViewModel() {
    /**
     * All changes go through update, which applies its lambda to the latest state value, so
     * counters adjusted here are not lost to concurrent writes.
     */
    private val _state = MutableStateFlow(QuizState())
    /**
     * Compared with the token passed to rejudge: a mismatch sends the result to the history row
     * instead of the shown card.
     */
    private var cardToken = 0

    // Re-judges an already-graded quiz card on the same answer, stores a changed verdict and refreshes
    // the quiz state. A [token] that no longer matches [cardToken] means the card is no longer shown,
    // so only its history row and queue entry are refreshed.
    private suspend fun rejudge(
        sp: SavedPosition,
        analysis: PositionAnalysis,
        old: QuizResult,
        self: EngineKind,
        notice: String,
        oldAnswer: SavedAnswerNote,
        token: Int,
    ) {
        // This snapshot is read only for settings; counters are recomputed from the state inside
        // update.
        val cur = _state.value
        val pos = sp.position
        // Only a question this run answered (not deleted, removed or detached) goes back to the library.
        val countQuiz = !old.deleted && old.removed == null && !detached
        // After a partial answer, the cube answer is asked again with the best response to its double.
        val partialOf = old.cubeAnswer.takeIf { old.youText != null }
        // If withBestResponse gives null, the original cube answer is kept. Without a partial
        // answer, partialOf is null and asked is always old.cubeAnswer.
        val asked = partialOf?.let { withBestResponse(pos, analysis, it.double) ?: old.cubeAnswer } ?: old.cubeAnswer
        val fresh = judge(
            sp.copy(analysis = analysis), analysis, old.move, old.cube, asked, cur.settings, self,
        )
        val result = withAsked(fresh, pos, analysis, cur.settings, partialOf, old.doubleClaim)
        // flipped gates both stores and the extra sentence in the message.
        val flipped = result.verdict != old.verdict
        // The run's Sets score must track the corrected verdict.
        if (set != null && !set.friend && flipped) {
            app.sets.setLast(sp.id, result.verdict, MyAnswer(old.move, old.cube))
        }
        // A changed verdict updates the library entry too.
        val corrected = if (countQuiz && keep && flipped) {
            // A null return from fixResult leaves corrected null, so the card keeps old.counts and
            // the queue keeps its entity.
            app.positions.fixResult(sp.id, old.verdict, result.verdict)?.let { sp.copy(it) }
        } else null
        // The re-judged result keeps the old card's trend, flags, removal and note.
        val shown = result.copy(
            trend = old.trend,
            playedText = sp.played?.let { answerWithError(pos, analysis, it, cur.settings.errorUnit) },
            counts = corrected?.let { quizCountText(it) } ?: old.counts,
            deleted = old.deleted,
            learnedByHand = old.learnedByHand,
            favourite = old.favourite,
            removed = old.removed,
            note = oldAnswer,
        )
        // Counters swap the old share for the new one. For example, with an old error of 0.4 and
        // factor 2, and a new error of 0.1 and factor 1, totalError drops by 0.2 and gains 0.1. If
        // the old result was right and the new one is not, right falls by 1.
        when {
            // The card was left: refresh its history row in place.
            token != cardToken -> _state.update { state -> state.copy(
                history = state.history.map {
                    // Every history row with this id gets the new analysis, not only the latest
                    // one.
                    if (it.position.id == sp.id) it.copy(it.position.copy(analysis = analysis), shown) else it
                },
                // Mirror into the in-memory queue too.
                queue = state.queue.map { q ->
                    if (q.id == sp.id) q.copy(corrected?.entity ?: q.entity, analysis = analysis) else q
                },
                right = state.right + (if (result.right) 1 else 0) - (if (old.right) 1 else 0),
                neutral = state.neutral + (if (result.neutral) 1 else 0) - (if (old.neutral) 1 else 0),
                totalError = state.totalError - old.error / old.factor + result.error / result.factor,
            ) }
            // The card is still shown: refresh the queue head, the result and the message.
            else -> _state.update { state -> state.copy(
                queue = state.queue.mapIndexed { i, q ->
                    if (i == 0) sp.copy(corrected?.entity ?: q.entity, analysis = analysis) else q
                },
                analyzing = false,
                result = shown,
                pending = null,
                right = state.right + (if (result.right) 1 else 0) - (if (old.right) 1 else 0),
                neutral = state.neutral + (if (result.neutral) 1 else 0) - (if (old.neutral) 1 else 0),
                totalError = state.totalError - old.error / old.factor + result.error / result.factor,
                message = notice + (if (flipped) " The verdict changed." else ""),
            ) }
        }
    }

}
