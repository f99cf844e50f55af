package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.MatchEntity

/** Marks this match as the one to delete. */
private fun HistoryScreenDeleteRequest(
    match: MatchEntity,
    toDeleteDelegate: MutableState<MatchEntity>,
): () -> Unit = { toDeleteDelegate.value = match }
