/*
 * Sets the shared flag before stopping the engine, so a caller that reads it after the search sees
 * the run as capped.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** After [capMs], mark [stopped] and ask the engine to stop the search. */
internal suspend fun stopAfterCap(capMs: Long, stopped: Ref.BooleanRef, app: PlyGroundApp) {
    delay(capMs)
    stopped.element = true
    app.engine.stopSearch()
}
