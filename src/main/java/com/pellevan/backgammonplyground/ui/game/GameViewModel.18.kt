/*
 * Decides which past decisions can be viewed and which actions the game screen offers: view,
 * auto-finish, resign and queued resign. Each check returns false or null when there is no match
 * or game. Otherwise it combines UI flags such as busy, autoFinishing, gameOver and feedback with
 * the game's phase and turn. canQueueResign requires that canResign is false, so the two are never
 * both true: a resign is queued only when it cannot be made at once.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Phase

/** Indices of the decisions that can be viewed: those made by player 0 by hand, not auto-played. */
fun viewableDecisions(m: MatchState): List<Int> = m.game.decisions.indices.filter {
    val d = m.game.decisions[it]
    // A decision by player 0 that was auto-played is left out, and so is every decision by player
    // 1.
    d.player == 0 && !d.auto
}

/** Index of the past decision whose feedback is currently displayed, if any.
 *  Records are compared with their analysis cleared on both sides. */
val GameUiState.feedbackDecision: Int?
    get() {
        // Clearing analysis lets a record still match after its analysis has been filled in or
        // changed on one side only.
        val d = feedback?.decision?.copy(analysis = null) ?: return null
        val decisions = match?.game?.decisions ?: return null
        // If equal records occur more than once, the latest index wins; a miss gives -1, which
        // takeIf turns into null.
        return decisions.indexOfLast { it.copy(analysis = null) == d }.takeIf { it >= 0 }
    }

/** View is offered when past positions are enabled and nothing else is going on in a running game. */
val GameUiState.canView: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return settings.pastPositions && !busy && !autoFinishing && gameOver == null && feedback == null &&
            steps.isEmpty() && g.phase != Phase.OVER && diceRequest == null
    }

/** Auto-finish is offered on any turn of a running game, outside the opening. */
val GameUiState.canAutoFinish: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return !busy && !autoFinishing && gameOver == null && g.phase != Phase.OVER && g.phase != Phase.OPENING
    }

/** Resign is offered on player 0's own turn, before the roll or while moving. */
val GameUiState.canResign: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return !busy && feedback == null && g.turn == 0 && (g.phase == Phase.PRE_ROLL || g.phase == Phase.MOVING)
    }

/** Whether a resign can be queued: Resign is not offered now, no auto-finish is running,
 *  nothing is queued or offered yet, and the game goes on past the opening. */
val GameUiState.canQueueResign: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return !canResign && !autoFinishing && gameOver == null && queuedResign == null &&
            g.resignOffer == null && g.phase != Phase.OVER && g.phase != Phase.OPENING
    }
