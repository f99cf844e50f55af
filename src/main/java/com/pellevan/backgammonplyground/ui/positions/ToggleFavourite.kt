/*
 * Sets a saved position's favourite flag to the opposite of the value the screen currently shows,
 * then increments the refresh counter so observers redraw.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun toggleFavourite(
    app: PlyGroundApp,
    cur: SavedPosition,
    favourite: State<Boolean>,
    refresh: MutableIntState,
) {
    app.positions.setFavourite(cur.id, !favourite.value)
    refresh.intValue++
}
