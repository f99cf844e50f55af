/*
 * Imports the previewed positions under the chosen categories, shows how many were new, then bumps
 * the refresh counter.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.ImportPreview
import com.pellevan.backgammonplyground.showMessage

suspend fun importPreview(
    app: PlyGroundApp,
    preview: ImportPreview,
    cats: Set<String>,
    other: String,
    refresh: MutableIntState,
) {
    val added = app.positions.import_(preview, cats, other)
    // A count of one gives "position"; zero or more than one adds "s".
    showMessage("Imported $added new position${if (added == 1) "" else "s"}.")
    refresh.intValue += 1
}
