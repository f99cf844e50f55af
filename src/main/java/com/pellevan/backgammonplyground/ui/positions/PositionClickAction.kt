/*
 * Builds a row click handler whose branch is fixed when the handler is created. The sel snapshot
 * passed in decides between toggling and opening, not the live selected state.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.data.SavedPosition

/**
 * The onClick for a position row: when a selection is active this toggles that row's
 * selection; otherwise it stores the ids of [l] as the browse list and opens this row.
 */
private fun positionClickAction(
    sel: Set<Long>?,
    l: List<SavedPosition>,
    position: SavedPosition,
    selected: MutableState<Set<Long>>,
    onOpen: (Long) -> Unit,
): () -> Unit = {
    if (sel != null) toggleSelection(sel, position, selected)
    else {
        // Set before onOpen is called, so the browse list already holds this list's order when the
        // row opens.
        BrowseList.ids = l.map { it.id }
        onOpen(position.id)
    }
}
