/*
 * Copies each given position into saved positions under one source and folder set, keeping
 * analysis and played data but clearing the note.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun saveAllToPositions(
    positions: List<SavedPosition>,
    app: PlyGroundApp,
    source: String,
    folderIds: Set<Long>
) {
    // Saves run in list order; an empty list saves nothing, and an exception leaves later
    // positions unsaved.
    for (sp in positions)
        app.positions.save(
            sp.position,
            source,
            note = "",
            folderIds = folderIds,
            analysis = sp.analysis,
            played = sp.played
        )
}
