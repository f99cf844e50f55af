/*
 * Removes each id with its own call, then bumps refresh and calls onChanged.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import com.pellevan.backgammonplyground.PlyGroundApp

suspend fun removePositions(
    app: PlyGroundApp,
    ids: List<Long>,
    onChanged: () -> Unit,
    refresh: MutableIntState,
) {
    ids.forEach { app.positions.remove(it) }
    // An empty ids list removes nothing but still bumps the counter and calls onChanged.
    refresh.intValue = refresh.intValue + 1
    onChanged()
}
