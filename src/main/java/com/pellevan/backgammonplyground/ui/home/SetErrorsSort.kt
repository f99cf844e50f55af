/*
 * Saves the chosen sort by copying the current settings with only blunderSort replaced.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort

/** Persists the picked New-Errors sort in the settings. */
private suspend fun setErrorsSort(
    app: PlyGroundApp,
    sort: BlunderSort,
) {
    app.settings.update { it.copy(blunderSort = sort) }
}
