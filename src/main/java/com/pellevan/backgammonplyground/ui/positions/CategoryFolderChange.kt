/*
 * Moves or copies a batch of positions into one or more category folders. It then bumps the reload
 * counter, notifies the caller, logs the change and shows a message naming the target categories.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.showMessage

internal suspend fun categoryFolderChange(
    move: Boolean,
    app: PlyGroundApp,
    ids: List<Long>,
    folder: Long?,
    targets: Set<Long>,
    onChanged: () -> Unit,
    reload: MutableIntState,
) {
    // Only the move path passes the source folder; copying needs just the ids and targets.
    if (move) app.positions.moveToFolders(ids, folder, targets)
    else app.positions.addToFolders(ids, targets)
    reload.intValue = reload.intValue + 1; onChanged()
    // Names are read after the change; for targets {2, 5} named A and B, the message ends "to “A”,
    // “B”."
    val names = app.positions.categories()
        .filter { it.id in targets }
        .joinToString { "“${it.name}”" }
    AppLog.i(
        "My positions: " +
            (if (move) "moved" else "copied") + " ${ids.size} from folder $folder to $targets"
    )
    showMessage(
        (if (move) "Moved" else "Copied") +
            " ${ids.size} to $names."
    )
}
