/*
 * Deletes the given blunder ids through the repository, then reloads the New Errors list and calls
 * onChanged, each step awaited in turn.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.SavedBlunder

/** Deletes a group of blunders, then reloads the list and notifies the caller. */
private suspend fun removeBlundersAndReload(
    app: PlyGroundApp,
    ids: List<Long>,
    onChanged: () -> Unit,
    groupBySource: BlunderSort,
    markSourceBoundaries: Boolean,
    errors: MutableState<List<SavedBlunder>>,
) {
    // Awaited before the reload, so the reload starts only after removal; if removal throws,
    // neither the reload nor onChanged runs.
    app.repository.removeBlunders(ids)
    reloadNewErrors(app, groupBySource, markSourceBoundaries, errors)
    onChanged()
}
