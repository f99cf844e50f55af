/*
 * Moves a category one place up via a -1 offset, then bumps the refresh counter so readers reload.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

suspend fun moveCategoryUp(
    app: PlyGroundApp,
    category: CategoryCount,
    refresh: MutableIntState,
) {
    app.positions.moveCategory(category.id, -1)
    refresh.intValue += 1
}
