/*
 * Builds the delete handler for a position row. It launches a coroutine in the given scope that
 * removes the position, bumps the reload counter and calls onChanged. It then shows an undo offer
 * that restores the position and repeats the same refresh.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Deletes the position and offers an undo snackbar that restores it.
internal class CategoryPositionsDeleteAction(
    private val scope: CoroutineScope,
    private val app: PlyGroundApp,
    private val p: SavedPosition,
    private val onChanged: () -> Unit,
    private val snackbar: SnackbarHostState,
    private val reloadState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
scope.launch {
            val d = app.positions.removeForUndo(p.id)
            // Changing the counter gives anything that reads reloadState a new value after the
            // removal.
            reloadState.value++
            onChanged()
            // A null result from removeForUndo leaves nothing to restore, so no undo is offered.
            if (d != null) offerUndo(scope, snackbar, "Position deleted.") {
                // Undo repeats the reload bump and callback, so the restored row shows again.
                app.positions.restore(d); reloadState.value++; onChanged()
            }
        }
    }
}
