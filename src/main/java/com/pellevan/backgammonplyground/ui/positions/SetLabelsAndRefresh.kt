/*
 * Stores a position's labels, then increments the refresh counter.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun setLabelsAndRefresh(
    app: PlyGroundApp,
    cur: SavedPosition,
    chosen: Set<String>,
    hidden: Set<String>,
    refresh: MutableIntState,
) {
    // The set union stores hidden labels together with the chosen ones, so a label present in both
    // appears once.
    app.positions.setLabels(cur.id, chosen + hidden)
    refresh.intValue += 1
}
