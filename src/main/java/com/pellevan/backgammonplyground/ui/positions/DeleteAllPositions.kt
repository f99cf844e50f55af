/*
 * Removes each given position one by one, then bumps the reload counter once and calls onChanged.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp

private suspend fun removePositions(
    ids: List<Long>,
    app: PlyGroundApp,
    onChanged: () -> Unit,
    reload: MutableIntState,
) {
    for (id in ids) {
        app.positions.remove(id)
    }
    reload.intValue = reload.intValue + 1
    onChanged()
}
