/*
 * Passes the chosen category ids for one position to the store; unlike its sibling helpers it
 * bumps no refresh counter.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedPosition

internal suspend fun setCategoriesFor(
    app: PlyGroundApp,
    cur: SavedPosition,
    ids: Set<Long>,
) {
    app.positions.setCategories(cur.id, ids)
}
