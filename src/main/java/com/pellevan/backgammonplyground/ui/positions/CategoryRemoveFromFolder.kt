/*
 * Removes the given positions from a folder, then notifies the UI by bumping reload and calling
 * onChanged, and finally reports how many were removed.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.showMessage

suspend fun categoryRemoveFromFolder(
    app: PlyGroundApp,
    ids: Set<Long>,
    folder: Long,
    onChanged: () -> Unit,
    reload: MutableIntState,
    name: MutableState<String>,
) {
    app.positions.removeFromFolder(ids, folder)
    // Both steps run only after the removal call has returned.
    reload.intValue++; onChanged()
    showMessage("Removed ${ids.size} from “${name.value}”.")
}
