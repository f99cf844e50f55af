package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.MatchEntity

/** Shows the summary for this match. */
private fun HistoryScreenSummary(
    match: MatchEntity,
    summaryOfDelegate: MutableState<MatchEntity?>,
): () -> Unit = { summaryOfDelegate.value = match }
