/*
 * Saves the chosen error filter categories, leaving other settings unchanged through copy.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

internal suspend fun setErrorFilterAction(app: PlyGroundApp, filter: Set<String>) { app.settings.update { it.copy(errorFilterCategories = filter) } }
