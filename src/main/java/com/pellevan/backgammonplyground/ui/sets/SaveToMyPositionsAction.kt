/*
 * Draws one RowAction inside a row, with the Folder icon and a fixed label. Its only effect is to
 * write the shared saving state.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.ui.positions.RowAction

// Row action offering Save to My positions: marks this position as the one
// being saved.
@Composable
fun RowScope.SaveToMyPositionsAction(
    p: SavedPosition,
    saving: MutableState<SavedPosition?>
) {
    // Tapping another row overwrites the earlier value, and nothing here clears it.
    RowAction(Icons.Default.Folder, "Save to My positions") { saving.value = p }
}
