/*
 * Supplies a DisposableEffect result that shuts down the sync server held in the shared reference.
 */
package com.pellevan.backgammonplyground.ui.sync

import androidx.compose.runtime.DisposableEffectResult
import com.pellevan.backgammonplyground.sync.SyncServer
import java.util.concurrent.atomic.AtomicReference

/** Closes the current server, if any, when the effect is disposed. */
private class SyncContentOnDispose(
    private val server: AtomicReference<SyncServer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The reference is read at disposal, not at construction, so a server stored after the
        // effect began is still closed.
        server.get()?.close()
    }
}
