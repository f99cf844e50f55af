/*
 * Deletes a saved blunder, refreshes the error list and notifies the caller, then shows a snackbar
 * offering undo.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.positions.offerUndo
import kotlinx.coroutines.CoroutineScope

/** Removes an entry, reloads the list and offers to undo the deletion. */
internal suspend fun deleteBlunderAction(app: PlyGroundApp, b: SavedBlunder, onChanged: () -> Unit, scope: CoroutineScope, snackbar: SnackbarHostState, marked: Boolean, sort: BlunderSort, errors: MutableState<List<SavedBlunder>>) {
                // The list is reloaded after the removal, so it no longer holds the entry before
                // onChanged runs.
                app.repository.removeBlunder(b.entity.id); reloadNewErrors(app, sort, marked, errors); onChanged()
                // The message says "Position" when marked is true and "Error" otherwise.
                offerUndo(scope, snackbar, if (marked) "Position deleted." else "Error deleted.", undoDeleteBlunder(app, b, onChanged, sort, marked, errors))
}
