/*
 * Marks a saved position as learned in the positions store, passing the learnedKeep setting along,
 * then increments the refresh counter so the screen reloads.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings

internal suspend fun learnPosition(
    app: PlyGroundApp,
    cur: SavedPosition,
    settings: State<Settings>,
    refresh: MutableIntState,
) {
    app.positions.learn(cur.id, settings.value.learnedKeep)
    refresh.intValue++
}
