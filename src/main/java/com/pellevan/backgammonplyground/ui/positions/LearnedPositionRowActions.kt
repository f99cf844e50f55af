/*
 * Supplies the two trailing actions of a learned-position row. The put-back handler is built from
 * the shared putBack list. The delete handler runs in a coroutine on the caller's scope and takes
 * the position out through app.positions. It then bumps the shared refresh counter, calls
 * onChanged, and shows an undo snackbar only when a record came back.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The trailing row actions for one [position]: a "Put back in My positions" action and a
 * delete action. Deleting removes the position, bumps [refresh], calls [onChanged] and,
 * when something was removed, offers to undo it.
 */
@Composable
private fun RowScope.LearnedPositionRowActions(
    position: SavedPosition,
    onChanged: () -> Unit,
    scope: CoroutineScope,
    app: PlyGroundApp,
    putBack: MutableState<List<Long>>,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
) {
    // Remembered per position, so recomposition keeps the same action object until the row shows a
    // different position.
    RowAction(Icons.AutoMirrored.Filled.Undo, "Put back in My positions", remember(position) { PutBackAction(position, putBack) })
    RowAction(
        Icons.Filled.Delete,
        "Delete",
        remember<() -> Unit>(scope, app, position, onChanged) {
            {
                scope.launch {
                    // d is the removed record, or null when nothing was removed.
                    val d = app.positions.removeForUndo(position.id)
                    // Incremented even when d is null, so the list reloads either way before
                    // onChanged runs.
                    refresh.intValue++
                    onChanged()
                    // The undo action gets the same app, onChanged and refresh used here, together
                    // with the removed record d.
                    if (d != null) offerUndo(scope, snackbar, "Position deleted.", DeleteUndoAction(app, d, onChanged, refresh))
                }
            }
        },
    )
}
