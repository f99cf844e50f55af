/*
 * Writes a new sort order into the app settings, replacing only the sort field of the current
 * settings through copy.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.PositionsSort

/**
 * Action to update the sorting settings of the position list.
 *
 * @param app The application instance.
 * @param sort The new sorting order to apply.
 */
private suspend fun updateSortSetting(app: PlyGroundApp, sort: PositionsSort) {
    app.settings.update { it.copy(sort = sort) }
}
