package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Clears the history filter text in the stored settings. */
private fun HistoryScreenSettingsUpdate(app: PlyGroundApp): suspend () -> Unit =
    { app.settings.update { it.copy(historyFilter = "") } }
