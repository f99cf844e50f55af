/*
 * Rolls the review's games back to their import-time analysis, game by game, and publishes the
 * result to the view model state.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity

import kotlinx.coroutines.flow.update

/** Undo re-analysis: every game re-analyzed since import is restored to its
 * original analysis; the others are kept as they are. */
internal suspend fun RestoreOriginal(
    state: ReviewState,
    viewModel: ReviewViewModel,
    match: MatchEntity
) {
    // Order is kept, and a game whose restore returns null stays as its current pair.
    val games = state.games.map { (e, g) ->
        if (viewModel.app.repository.reanalyzedSinceImport(e, g))
            (viewModel.app.repository.restoreOriginal(e, g, match.length) ?: (e to g))
        else
            (e to g)
    }
    // Games and the cube line change in one update, so the earlier cube evaluation never shows beside
    // restored games.
    viewModel._state.update { it.copy(games = games, turnCube = null) }
}
