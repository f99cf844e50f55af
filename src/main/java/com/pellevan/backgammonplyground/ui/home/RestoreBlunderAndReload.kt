/*
 * Restores one blunder through the repository, then reloads the New Errors list and calls
 * onChanged, each step awaited before the next.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.SavedBlunder

/** Restores a blunder, then reloads the list and notifies the caller. */
private suspend fun restoreBlunderAndReload(
    app: PlyGroundApp,
    blunder: SavedBlunder,
    onChanged: () -> Unit,
    groupBySource: BlunderSort,
    markSourceBoundaries: Boolean,
    errors: MutableState<List<SavedBlunder>>,
) {
    // Only the blunder's entity is handed to the repository.
    app.repository.restoreBlunder(blunder.entity)
    reloadNewErrors(app, groupBySource, markSourceBoundaries, errors)
    onChanged()
}
