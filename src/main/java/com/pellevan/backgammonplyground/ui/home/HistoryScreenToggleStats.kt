package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.RowSelection

/** Toggles whether this match counts in stats, then reloads the list. */
internal fun HistoryScreenToggleStats(
    app: PlyGroundApp,
    match: MatchEntity,
    matchesDelegate: MutableState<List<MatchEntity>>,
    selectionDelegate: MutableState<RowSelection<Long>>,
): suspend () -> Unit = {
    app.repository.setInStats(match.id, !match.inStats)
    reload(app, matchesDelegate, selectionDelegate)
}
