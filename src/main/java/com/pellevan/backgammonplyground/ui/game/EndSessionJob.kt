/*
 * Runs its steps in order, with the repository writes before the UI reset, and only then does the
 * default snapshot appear.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchState
import kotlinx.coroutines.flow.update

// endSession drainer. Records the match if it is not over yet and clears the resume slot,
// then resets _state to a default snapshot that keeps only the settings.
internal suspend fun GameViewModel.endSessionJob(next: MatchState) {
    // A match that is already over skips finishMatch here.
    if (!next.isOver) repo.finishMatch(next)
    repo.clearCurrent()
    _state.update { GameUiState(loading = false, settings = it.settings) }
}
