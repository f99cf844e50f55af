/*
 * Click handler for a row in a position list, where sel is the mode switch. When sel is non-null,
 * the tap goes to toggleSelection; otherwise the list's order is recorded and the position is
 * opened by id.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.ui.positions.BrowseList

// Tap-to-open: freeze the current list as the browse list, then navigate — or,
// in selection mode, toggle the row instead.
class OpenPositionAction(
    private val sel: Set<Long>?,
    private val list: List<SavedPosition>,
    private val onOpen: (Long) -> Unit,
    private val p: SavedPosition,
    private val selected: MutableState<Set<Long>?>
) : () -> Unit {
    override fun invoke() {
        if (sel != null) toggleSelection(sel, p, selected)
        else {
            // Freeze the order shown here as the browse list.
            BrowseList.ids = list.map { it.id }
            onOpen(p.id)
        }
    }
}
