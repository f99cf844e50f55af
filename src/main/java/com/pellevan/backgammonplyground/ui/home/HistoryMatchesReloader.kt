/*
 * Refetches the repository's match history and assigns it whole to the list state. No row
 * selection is held or changed here.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity

/** Reloads the match list. */
class HistoryMatchesReloader(
    private val app: PlyGroundApp,
    private val matches: MutableState<List<MatchEntity>>
) {
    suspend operator fun invoke() {
        matches.value = app.repository.history()
    }
}
