package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.RowSelection

/** Toggles this match's favourite flag, then reloads the list. */
internal fun HistoryScreenToggleFavourite(
    app: PlyGroundApp,
    match: MatchEntity,
    matchesDelegate: MutableState<List<MatchEntity>>,
    selectionDelegate: MutableState<RowSelection<Long>>,
): suspend () -> Unit = {
    app.repository.setFavourite(match.id, !match.favourite)
    reload(app, matchesDelegate, selectionDelegate)
}
