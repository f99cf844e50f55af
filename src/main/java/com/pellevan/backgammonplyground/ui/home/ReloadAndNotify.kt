/*
 * Reloads the New Errors list with the given sort and boundary flag, then calls onChanged; no
 * stored data is changed first.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.SavedBlunder

/** Reloads the saved-blunder list, then notifies the caller. */
private suspend fun reloadAndNotify(
    onChanged: () -> Unit,
    app: PlyGroundApp,
    groupBySource: BlunderSort,
    markSourceBoundaries: Boolean,
    errors: MutableState<List<SavedBlunder>>,
) {
    reloadNewErrors(app, groupBySource, markSourceBoundaries, errors)
    // Runs only once the reload has returned.
    onChanged()
}
