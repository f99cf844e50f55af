package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Clears the library filter in the stored settings. */
internal fun HistoryScreenSettingsUpdate(app: PlyGroundApp): suspend () -> Unit =
    { app.settings.update { it.copy(libraryFilter = "") } }
