/*
 * Turns auto-add on or off for one category by id, then reloads the filters state so the change
 * shows.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

internal suspend fun setAutoAddAction(app: PlyGroundApp, c: CategoryCount, v: Boolean, filters: MutableState<List<CategoryCount>>) { app.positions.setAutoAdd(c.id, v); positionsSettingsReload(app, filters) }
