package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.RowSelection

/** Selection gesture on a row, with the ctrl/shift modifier state. */
internal fun HistoryScreenSelectRow(
    match: MatchEntity,
    order: List<Long>,
    selectionDelegate: MutableState<RowSelection<Long>>,
): (ctrl: Boolean, shift: Boolean) -> Unit = { ctrl, shift ->
    selectionDelegate.value = selectionDelegate.value.press(match.id, order, ctrl, shift)
}
