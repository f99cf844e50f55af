/*
 * Runs the clear action picked by ClearKind, then reloads the New Errors list with the current
 * grouping and boundary flag and calls onChanged, in that order.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.SavedBlunder

/** Clears a category, then reloads the list and notifies the caller. */
private suspend fun clearAndReload(
    kind: ClearKind,
    app: PlyGroundApp,
    olderThanDays: Int?,
    onChanged: () -> Unit,
    groupBySource: BlunderSort,
    markSourceBoundaries: Boolean,
    errors: MutableState<List<SavedBlunder>>,
) {
    // olderThanDays goes to the kind unchanged, including null.
    kind.run(app, olderThanDays)
    reloadNewErrors(app, groupBySource, markSourceBoundaries, errors)
    onChanged()
}
