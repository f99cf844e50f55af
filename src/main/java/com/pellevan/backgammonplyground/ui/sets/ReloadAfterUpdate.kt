/*
 * Pairs a set update with a reload counter that the screen watches.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.runtime.MutableIntState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.PositionSetEntity

// Persists the edited set, then bumps the reload key so the screen refetches it.
suspend fun reloadAfterUpdate(
    app: PlyGroundApp,
    changed: PositionSetEntity,
    reload: MutableIntState
) {
    // The increment runs only after update returns, so if update throws, reload is not bumped.
    app.sets.update(changed); reload.intValue = reload.intValue + 1
}
