/*
 * Saves the filter set f into settings, leaving every other copied setting as it was.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp

internal suspend fun updateFilters(app: PlyGroundApp, f: Set<String>) {
    app.settings.update { it.copy(positionsFilter = f) }
}
