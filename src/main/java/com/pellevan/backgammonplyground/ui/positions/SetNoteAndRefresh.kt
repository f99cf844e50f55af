/*
 * Saves the note text for one position, then increments the refresh counter so anything reading it
 * sees a new value.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun setNoteAndRefresh(
    app: PlyGroundApp,
    cur: SavedPosition,
    note: String,
    refresh: MutableIntState,
) {
    app.positions.setNote(cur.id, note)
    refresh.intValue += 1
}
