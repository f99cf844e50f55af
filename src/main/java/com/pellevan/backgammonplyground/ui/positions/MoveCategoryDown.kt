/*
 * Moves a category one place down with offset 1; the refresh bump comes after the awaited move, so
 * readers see it.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

suspend fun moveCategoryDown(
    app: PlyGroundApp,
    category: CategoryCount,
    refresh: MutableIntState,
) {
    app.positions.moveCategory(category.id, 1)
    refresh.intValue += 1
}
