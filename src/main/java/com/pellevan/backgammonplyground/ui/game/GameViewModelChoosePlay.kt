/*
 * Picks a play and applies its steps only while the captured match is still current and the model
 * is not busy.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Move

/**
 * Picks one of [plays] (the only one, or the engine's best among them at
 * depth 1) and lays its steps out, unless the match changed or the model is
 * busy by the time the pick is made.
 */
internal suspend fun GameViewModel.runChosenPlay(
    plays: List<Move>,
    m: MatchState,
) {
    // singleOrNull also returns null for an empty list, so both an empty list and several plays go
    // to bestAmong.
    val pick = plays.singleOrNull()
        ?: engine { controller.bestAmong(m, plays, Depth(1).code) }
    if (pick != null && _state.value.match == m && !_state.value.busy) applySteps(pick.steps)
}
