/*
 * Keeps one blunder through the review keepBlunder flow, then reloads the New Errors list and
 * calls onChanged.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.ErrorsSort
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.review.keepBlunder

/** Runs the keep flow, reloads the list, and notifies the caller. */
private suspend fun keepBlunderAndReload(
    app: PlyGroundApp,
    blunder: SavedBlunder,
    onChanged: () -> Unit,
    newErrorsSettings: State<Settings?>,
    groupBySource: BlunderSort,
    markSourceBoundaries: Boolean,
    errors: MutableState<List<SavedBlunder>>,
) {
    // True only when settings have loaded and errorsSort is SPLIT; while settings are still null
    // this gives false.
    val splitKept = newErrorsSettings.value?.errorsSort == ErrorsSort.SPLIT
    keepBlunder(app, blunder, splitKept)
    // Starts only after keepBlunder has finished.
    reloadNewErrors(app, groupBySource, markSourceBoundaries, errors)
    onChanged()
}
