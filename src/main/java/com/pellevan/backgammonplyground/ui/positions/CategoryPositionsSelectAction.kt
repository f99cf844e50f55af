/*
 * Builds the tap handler for a position row, which writes the new selection of position ids into
 * shared state.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.data.SavedPosition

// With no active selection a tap starts one with this row; otherwise it toggles the row.
internal class CategoryPositionsSelectAction(
    private val sel: Set<Long>?,
    private val p: SavedPosition,
    private val selectedState: MutableState<Set<Long>?>,
) : () -> Unit {
    override fun invoke() {
        if (sel == null) selectedState.value = setOf(p.id)
        else {
val s = sel
            // With selection {3, 5}, tapping 5 gives {3} and tapping 7 gives {3, 5, 7}.
            selectedState.value = if (p.id in s) s - p.id else s + p.id
        }
    }
}
