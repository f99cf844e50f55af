/*
 * Shows a delete action for one saved position in a row and hands the tap to deletePosition, along
 * with the shared coroutine scope, snackbar and reload counter.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

import kotlinx.coroutines.CoroutineScope

@Composable
private fun RowScope.DeletePositionAction(
    p: SavedPosition,
    scope: CoroutineScope,
    app: PlyGroundApp,
    onChanged: () -> Unit,
    snackbar: SnackbarHostState,
    reload: MutableIntState,
) {
    // The lambda is rebuilt only when scope, app, p or onChanged change; snackbar and reload are
    // not keys, so the values captured under the current keys are used.
    val delete = remember(scope, app, p, onChanged) {
        { deletePosition(scope, app, p, onChanged, snackbar, reload) }
    }
    RowAction(Icons.Default.Delete, "Delete", delete)
}
