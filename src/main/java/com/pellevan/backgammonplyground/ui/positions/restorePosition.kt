/*
 * Restores one deleted position through app.positions, then bumps refresh and calls onChanged.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.DeletedPosition

suspend fun restorePosition(
    app: PlyGroundApp,
    d: DeletedPosition,
    onChanged: () -> Unit,
    refresh: MutableIntState,
) {
    app.positions.restore(d)
    // The counter changes only after restore returns, so 7 becomes 8 once the work is done.
    refresh.intValue = refresh.intValue + 1
    onChanged()
}
