package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.RowSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the favourite toggle for this match. */
internal fun HistoryScreenToggleFavouriteAction(
    scope: CoroutineScope,
    app: PlyGroundApp,
    match: MatchEntity,
    matchesDelegate: MutableState<List<MatchEntity>>,
    selectionDelegate: MutableState<RowSelection<Long>>,
): () -> Unit =
    { scope.launch { HistoryScreenToggleFavourite(app, match, matchesDelegate, selectionDelegate).invoke() } }
