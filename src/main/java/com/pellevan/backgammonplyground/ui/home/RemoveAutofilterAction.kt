/*
 * Removes an autofilter by its category id, then reloads the filters state so the list no longer
 * shows it.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

internal suspend fun removeAutofilterAction(app: PlyGroundApp, c: CategoryCount, filters: MutableState<List<CategoryCount>>) { app.positions.removeAutofilter(c.id); positionsSettingsReload(app, filters) }
