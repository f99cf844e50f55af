/*
 * Handles a tap on a position row. In selection mode it toggles the position's id in the
 * selection; otherwise it saves the list's ids in display order to BrowseList.ids and then opens
 * the position.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.data.SavedPosition

private class PositionRowClick(
    private val sel: Set<Long>?,
    private val p: SavedPosition,
    private val selectedDelegate: MutableState<Set<Long>>,
    private val list: List<SavedPosition>,
    private val onOpen: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A non-null sel means selection mode is active.
        val s = sel
        if (s != null) {
            toggle(s, p, selectedDelegate)
        } else {
            // Record the displayed order before opening the position.
            BrowseList.ids = list.map { it.id }
            onOpen(p.id)
        }
    }
}
