/*
 * Exports the matches selected on the history screen to a directory, writing the files off the
 * main thread and then reporting the result.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.RowSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the selected matches into the chosen directory on the IO dispatcher and reports how many were written.
// The exporting flag is cleared whether or not the export succeeds.
internal suspend fun exportSelectedMatches(
    matches: MutableState<List<MatchEntity>>,
    selection: MutableState<RowSelection<Long>>,
    app: PlyGroundApp,
    settings: State<Settings>,
    dir: File,
    exporting: MutableState<Boolean>,
) {
    try {
        val files = historyScreenSelectedFiles(matches, selection, app, settings)
        // Blocking file writes run on Dispatchers.IO, and the saved count is reported against the
        // total, so a partial export reads, for example, "Saved 3 of 5 matches."
        val saved = withContext(Dispatchers.IO) { saveMatFilesToFolder(dir, files) }
        showMessage("Saved $saved of ${files.size} matches.")
    } finally {
        // Because this runs in finally, an exception while collecting or writing files still ends
        // the exporting state.
        exporting.value = false
    }
}
