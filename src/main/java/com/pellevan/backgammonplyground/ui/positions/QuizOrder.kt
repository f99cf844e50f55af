/*
 * Lists the quiz orders, each with a label and a short code, and puts a list of saved positions
 * into the chosen order.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.data.SavedPosition

/** Order in which the quiz presents positions. */
enum class QuizOrder(val label: String, val code: String) {
    RANDOM("Random", "random"),
    NEWEST("Newest first", "new"),
    WORST("Worst blunders", "worst");

    fun sort(ps: List<SavedPosition>): List<SavedPosition> = when (this) {
        RANDOM -> ps.shuffled()
        NEWEST -> ps.sortedByDescending { it.entity.savedAt }
        WORST -> {
            // An error of 0 means the best answer was played, so it is not ranked as a blunder.
            val err = ps.associate { sp -> sp.id to sp.played?.let { answerError(sp.position, sp.analysis, it) }?.takeIf { it > 0f } }
            // Positions with no played answer or a zero error go to noPlayed. For example, errors
            // 0.4, 0.1, 0 and one unplayed position give 0.4, then 0.1, then the other two
            // shuffled.
            val (hasError, noPlayed) = ps.partition { err[it.id] != null }
            hasError.sortedByDescending { err[it.id] } + noPlayed.shuffled()
        }
    }
}
