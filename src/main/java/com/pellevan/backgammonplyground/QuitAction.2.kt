/*
 * Wraps a call to quit as a () -> Unit value, capturing its six arguments up front so callers need
 * none.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlin.jvm.internal.Ref

/** Bound reference to `quit`, carrying the window state it needs. */
private class QuitAction(
    private val state: WindowState,
    private val saved: WindowPrefs.Saved,
    private val settled: Ref.ObjectRef<DpSize>,
    private val owner: MainViewModelStoreOwner,
    private val app: PlyGroundApp,
    private val application: ApplicationScope
) : () -> Unit {
    override fun invoke() {
        // Every call passes the same captured objects again, in the order quit takes them.
        quit(state, saved, settled, owner, app, application)
    }
}
