/*
 * Click handler for a saved-position row, where a null sel means no selection is active.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.SavedPosition

// Starts a selection with this row, or toggles the row's membership when a
// selection is already active.
class SelectPositionAction(
    private val sel: Set<Long>?,
    private val p: SavedPosition,
    private val selected: MutableState<Set<Long>?>
) : () -> Unit {
    override fun invoke() {
        // A null sel replaces selected with just p.id, whatever it held before.
        if (sel == null) selected.value = setOf(p.id) else toggleSelection(sel, p, selected)
    }
}
