/*
 * Builds a new set from a preview and its form fields in one call to app.sets.create. If the
 * analyze toggle is on, it also passes the new set's position ids to app.setAnalysis before
 * calling onCreated.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.PositionSeries

// Persist the previewed import as a new set. With Auto-analyze on, the new set's
// positions are queued for analysis before the new id is reported.
suspend fun saveImportSet(
    app: PlyGroundApp,
    length: Int?,
    preview: PositionSeries.Preview,
    onCreated: (Long) -> Unit,
    fromMatch: MutableState<Boolean>,
    name: MutableState<String>,
    bottom: MutableState<String>,
    top: MutableState<String>,
    analyze: MutableState<Boolean>,
) {
    // The match flag is stored only when fromMatch is on and a length is known. A null length is
    // stored as 0: fromMatch true with length null gives false and 0.
    val id = app.sets.create(
        name.value, preview.items,
        fromMatch.value && length != null,
        bottom.value, top.value,
        length ?: 0
    )
    if (!analyze.value) onCreated(id) else {
        // positionIds is asked for after create returns its id, and onCreated waits until add
        // returns.
        app.setAnalysis.add(id, app.sets.positionIds(id))
        onCreated(id)
    }
}
