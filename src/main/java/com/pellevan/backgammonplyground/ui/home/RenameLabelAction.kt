/*
 * Passes a label rename from oldName to newName to app.positions without reloading anything.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

internal suspend fun renameLabelAction(app: PlyGroundApp, oldName: String, newName: String) { app.positions.renameLabel(oldName, newName) }
