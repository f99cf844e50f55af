/*
 * One suspend call fetches the repository's match history and replaces the list state with it,
 * dropping whatever the list held before.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity

/** Loads past matches into the list. */
class LoadHistoryMatches(private val app: PlyGroundApp, private val matches: MutableState<List<MatchEntity>>) {
    suspend operator fun invoke() {
        matches.value = app.repository.history()
    }
}
