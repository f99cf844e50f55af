/*
 * Deletes a category by its id and bumps the refresh counter so composables reading it recompose.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

suspend fun deleteCategory(
    app: PlyGroundApp,
    category: CategoryCount,
    refresh: MutableIntState,
) {
    app.positions.deleteCategory(category.id)
    refresh.intValue += 1
}
