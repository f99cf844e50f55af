/*
 * Renames a category by its id, then bumps the refresh counter; if the rename throws, the counter
 * is left unchanged.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

suspend fun renameCategory(
    app: PlyGroundApp,
    category: CategoryCount,
    name: String,
    refresh: MutableIntState,
) {
    app.positions.renameCategory(category.id, name)
    refresh.intValue += 1
}
