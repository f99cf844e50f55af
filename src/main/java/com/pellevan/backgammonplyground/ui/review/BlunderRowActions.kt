/*
 * Renders optional Keep and Delete buttons for one saved blunder, and each button passes that same
 * blunder to its callback.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable

import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.positions.RowAction

internal class BlunderRowActions(
    private val onKeep: ((SavedBlunder) -> Unit)?,
    private val onDelete: ((SavedBlunder) -> Unit)?,
    private val blunder: SavedBlunder,
) {
    /**
     * As a RowScope extension, Actions can only be called inside a Row.
     */
    @Composable
    fun RowScope.Actions() {
        // A button is emitted only when its callback is non-null, so with both callbacks null the
        // row gets no actions.
        onKeep?.let { keep ->
            RowAction(Icons.Default.Check, "Keep", onClick = { keep(blunder) })
        }
        onDelete?.let { delete ->
            RowAction(Icons.Default.Delete, "Delete", onClick = { delete(blunder) })
        }
    }
}
