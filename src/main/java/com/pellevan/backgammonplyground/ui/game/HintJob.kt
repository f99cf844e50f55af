/*
 * Picks which analysis to run from the game phase and whose turn it is, treating player 0 as the
 * human. Each branch goes through engine with a Thinking label.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Phase
import kotlinx.coroutines.flow.update

// Hint analysis drainer. For the human's moving phase it analyses checker moves; for the
// human's pre-roll or cube-response phases it analyses the cube. The result is written
// to _state and the hint is shown; other states are left unchanged.
internal suspend fun GameViewModel.hintJob(m: MatchState) {
    val g = m.game
    // This branch fills only hint, and cubeHint keeps its old value.
    if (g.phase == Phase.MOVING && g.turn == 0) {
        val ai = engine("Thinking\u2026") { controller.hintMoves(m) }
        _state.update { it.copy(hint = ai, hinted = true) }
    } else if (g.phase == Phase.PRE_ROLL && g.turn == 0) {
        val cube = engine("Thinking\u2026") { controller.analyzeCube(m) }
        _state.update { it.copy(cubeHint = cube, hinted = true) }
    } else if ((g.phase == Phase.DOUBLED && g.responder == 0) ||
        (g.phase == Phase.BEAVERED && g.turn == 0)
    ) {
        // DOUBLED checks responder rather than turn, since player 0 is the one answering the
        // double; BEAVERED goes back to checking turn.
        val cube = engine("Thinking\u2026") { controller.analyzeCube(m) }
        _state.update { it.copy(cubeHint = cube, hinted = true) }
    }
}
