/*
 * Stores the given set as the default player tags in settings, leaving other fields unchanged.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp

suspend fun categoryPositionsSettingsUpdate(app: PlyGroundApp, v: Set<String>) {
    app.settings.update { it.copy(defaultPlayerTags = v) }
}
