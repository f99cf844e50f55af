/*
 * Unlearns a single saved position, wrapping its id in a one-item list and passing the reset flag
 * through, then bumps the refresh counter.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun unlearnAndRefresh(
    app: PlyGroundApp,
    cur: SavedPosition,
    reset: Boolean,
    refresh: MutableIntState,
) {
    app.positions.unlearn(listOf(cur.id), reset)
    refresh.intValue += 1
}
