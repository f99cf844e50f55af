/*
 * Creates a named category, bumping the refresh counter only after the store call returns.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableIntState

import com.pellevan.backgammonplyground.PlyGroundApp

suspend fun createCategory(
    app: PlyGroundApp,
    name: String,
    refresh: MutableIntState,
) {
    app.positions.createCategory(name)
    refresh.intValue += 1
}
