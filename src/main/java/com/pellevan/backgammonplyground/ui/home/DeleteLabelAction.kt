/*
 * Deletes a label by name through app.positions; no list is reloaded here.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

internal suspend fun deleteLabelAction(app: PlyGroundApp, name: String) { app.positions.deleteLabel(name) }
