/*
 * Saves a sort order to settings by copying the current value with only positionsSort replaced.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.PositionsSort

internal suspend fun updateSort(app: PlyGroundApp, sort: PositionsSort) {
    app.settings.update { it.copy(positionsSort = sort) }
}
