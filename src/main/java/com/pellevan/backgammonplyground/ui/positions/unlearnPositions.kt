/*
 * Unlearns the given positions, passing reset through unchanged, then signals the change in two
 * ways.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState
import com.pellevan.backgammonplyground.PlyGroundApp

suspend fun unlearnPositions(
    app: PlyGroundApp,
    ids: List<Long>,
    reset: Boolean,
    onChanged: () -> Unit,
    refresh: MutableIntState,
) {
    app.positions.unlearn(ids, reset)
    // The counter changes only after unlearn returns, so 3 becomes 4 once the work is done.
    refresh.intValue = refresh.intValue + 1
    onChanged()
}
