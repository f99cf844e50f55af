/*
 * Saves a study position to the positions repository and signals the caller; then, only if no
 * analysis was passed in, it analyzes the position with the current settings and stores the result
 * under the id the save returned.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlinx.coroutines.flow.first

/**
 * Save a position to the learning library. When [analysis] is already known we just save;
 * otherwise the saved entry is analyzed afterwards and the result is stored with it.
 */
internal suspend fun saveToPositions(
    app: PlyGroundApp,
    pos: StudyPosition,
    source: String,
    note: String,
    folderIds: Set<Long>,
    analysis: PositionAnalysis?,
    labels: Set<String>,
    played: MyAnswer?,
    onSaved: () -> Unit,
) {
    val repo = app.positions
    val id = repo.save(pos, source, note, folderIds, analysis, labels = labels, played = played)
    // This runs before any analysis, so the caller is not kept waiting for it.
    onSaved()
    if (analysis == null) {
        val settings = app.settings.settings.first()
        // If analysis fails, the failure is dropped and the saved entry stays without an analysis.
        runCatching { analyzePosition(app, pos, settings) }
            .onSuccess { a -> a?.let { app.positions.setAnalysis(id, it) } }
    }
}
