/*
 * Holds one immutable snapshot of the positions quiz screen: the queue of saved positions still to
 * play, the board and dice of the card in play, the running score counters, the settled-card
 * history and the "their move" marks. Every field has a default, so a bare QuizState() starts out
 * loading, on the initial board, with an empty queue and all counts at zero. New states come from
 * copying with changed values. The card in play is always the head of queue. viewOf reads theirs
 * and theirView together to decide which mark a position wears.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.data.DeletedPosition
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.review.ReviewView

/**
 * Quiz UI state. `diceOrder` and `diceDim` describe how the dice are shown;
 * `message` is a one-off text to show the user.
 */
data class QuizState(
    val loading: Boolean = true,
    val settings: Settings = Settings(),
    val queue: List<SavedPosition> = emptyList(),
    val total: Int = 0,
    val board: Board = Board.INITIAL,
    val steps: List<Step> = emptyList(),
    val movable: Set<Int> = emptySet(),
    val diceOrder: List<Int> = emptyList(),
    val diceDim: List<Float> = emptyList(),
    val diceError: Boolean = false,
    val moveComplete: Boolean = false,
    val busy: Boolean = false,
    val reanalyzing: Boolean = false,
    val slow: Boolean = false,
    val result: QuizResult? = null,
    val view: ReviewView = ReviewView.ARROWS,
    val candidate: Int? = null,
    val answered: Int = 0,
    val right: Int = 0,
    val neutral: Int = 0,
    val totalError: Float = 0f,
    val deleted: Int = 0,
    val learned: Int = 0,
    /** The most recently removed position. */
    val lastRemoved: DeletedPosition? = null,
    val finished: Boolean = false,
    val stoppedEarly: Boolean = false,
    /** Null when there is nothing to say. */
    val message: String? = null,
    /** Cards settled this session. */
    val history: List<QuizCard> = emptyList(),
    /** The history-index in view, or null for the card that is in play. */
    val viewing: Int? = null,
    val firstCube: DecisionKind? = null,
    val friend: Boolean = false,
    val detached: Boolean = false,
    /** Where the current card came from, for the header. */
    val gameTitle: String? = null,
    val setQuiz: Boolean = false,
    /** Ids of the positions marked as "their move". */
    val theirs: Set<Long> = emptySet(),
    /** Which mark "their move" wears. */
    val theirView: TheirView = TheirView.COLOUR,
) {
    /**
     * Computed from queue on every read rather than stored, so it can never disagree with the
     * queue. It is null whenever the queue is empty.
     */
    val current: SavedPosition? get() = queue.firstOrNull()

    /**
     * The "their move" mark for this card, null when it is not in [theirs].
     */
    fun viewOf(sp: SavedPosition): TheirView? =
        if (sp.id in theirs) theirView else null
}
