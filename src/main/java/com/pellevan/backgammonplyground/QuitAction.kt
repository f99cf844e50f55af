/*
 * Packs everything quit needs into a no-argument function usable as a plain callback.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlin.jvm.internal.Ref

/** Quits the app, handing over the window state, the saved window
 *  preferences, the settled size, the window owner and the app. */
private class QuitAction(
    private val state: WindowState,
    private val saved: WindowPrefs.Saved,
    private val settled: Ref.ObjectRef<DpSize?>,
    private val owner: WindowOwner,
    private val app: PlyGroundApp,
    private val thisApplication: ApplicationScope,
) : () -> Unit {
    /**
     * Passing the Ref holder rather than its element lets quit see a size settled after
     * construction.
     */
    override operator fun invoke() =
        quit(state, saved, settled, owner, app, thisApplication)
}
