/*
 * Flips a quiz card between learned and not learned in the position store and keeps the gone set
 * in step.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.data.SavedPosition
import kotlinx.coroutines.flow.update

/** Marks the card as learned, or unlearns it when it was learned by hand, and updates the counts. */
private suspend fun QuizViewModel.toggleLearned(result: QuizResult, sp: SavedPosition, resetCounters: Boolean, st: QuizState) {
    // The branch follows the flag on the passed result, so a card not yet learned by hand is
    // learned.
    if (!result.learnedByHand) {
        app.positions.learn(sp.id, st.settings.learnedKeep)
        gone += sp.id
    } else {
        app.positions.unlearn(listOf(sp.id), resetCounters)
        gone -= sp.id
    }
    // Both counters always move together: learning adds 1 to deleted and learned, and unlearning
    // subtracts 1.
    val plus = if (!result.learnedByHand) 1 else -1
    _state.update {
        // Both flags are set from the passed result, so kept always equals learnedByHand.
        it.copy(
            result = it.result?.copy(learnedByHand = !result.learnedByHand, kept = !result.learnedByHand),
            deleted = it.deleted + plus,
            learned = it.learned + plus,
        )
    }
}
