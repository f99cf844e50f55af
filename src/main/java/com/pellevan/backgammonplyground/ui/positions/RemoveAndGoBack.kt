/*
 * Removes one saved position from the store, then calls onBack; onBack runs only if remove returns
 * without throwing.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun removeAndGoBack(
    app: PlyGroundApp,
    cur: SavedPosition,
    onBack: () -> Unit,
) {
    app.positions.remove(cur.id)
    onBack()
}
