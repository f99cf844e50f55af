/*
 * Re-analyzes every saved position in one folder in a single app-scope coroutine and saves each
 * result as it goes. Observers read done/total counts from a StateFlow that goes back to null when
 * the job ends for any reason. A failure on one position is logged and the loop moves on, while
 * stop ends it early.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An app-wide "analyze every position in this folder again" job, run on
 * [com.pellevan.backgammonplyground.PlyGroundApp.appScope]. Its progress is published
 * through [progress], and is null while no folder is being analyzed.
 */
object FolderAnalysis {
    data class Progress(val folder: String, val done: Int, val total: Int)

    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress

    /** Only ever one folder re-analysis at a time; a second start while one is
     *  already running is ignored, not queued. */
    private var job: Job? = null

    fun start(app: PlyGroundApp, folderId: Long, folder: String, engine: EngineKind, checker: Depth, cube: Depth) {
        // A finished or cancelled job is no longer active, so a later start is allowed.
        if (job?.isActive == true) return
        job = app.appScope.launch {
            var failed = 0
            var done = 0
            try {
                val positions = app.positions.positions(folderId)
                // The total is fixed at the folder's size when the list is loaded.
                _progress.value = Progress(folder, 0, positions.size)
                positions.forEach { saved ->
                    try {
                        // A position the engine gives no analysis for keeps the one it had.
                        analyzePosition(app, saved.position, engine, checker, cube, keep = keepMoves(saved))
                            ?.let { app.positions.setAnalysis(saved.id, it) }
                    } catch (error: Exception) {
                        // Cancellation is rethrown so stop ends the loop instead of being counted
                        // as a failure.
                        if (error is CancellationException) throw error
                        failed++
                        AppLog.error("Folder analysis failed for position ${saved.id}", error)
                    }
                    // Failed positions count as done too, so done reaches total unless the job is
                    // cancelled.
                    done++
                    _progress.value = Progress(folder, done, positions.size)
                }
                // For example, done 3 with failed 1 reads "…: 3 positions, 1 failed."
                val message = "Analyzed “$folder” again: $done " +
                    "position${if (done == 1) "" else "s"}" +
                    if (failed > 0) ", $failed failed." else "."
                withContext(Dispatchers.Main) { showMessage(message) }
            } finally {
                // This also runs on cancellation or when loading the list throws, so progress
                // never stays stuck.
                _progress.value = null
            }
        }
    }

    /** Cancels the running re-analysis, if any; analyses already saved are kept. */
    fun stop() {
        // The loop stops at its next suspension point.
        job?.cancel()
    }
}
