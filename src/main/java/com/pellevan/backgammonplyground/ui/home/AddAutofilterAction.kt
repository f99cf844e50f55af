/*
 * Creates a named autofilter from a set of categories, then reloads the filters state so the new
 * entry appears.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount

internal suspend fun addAutofilterAction(app: PlyGroundApp, name: String, filter: Set<String>, filters: MutableState<List<CategoryCount>>) { app.positions.addAutofilter(name, filter); positionsSettingsReload(app, filters) }
