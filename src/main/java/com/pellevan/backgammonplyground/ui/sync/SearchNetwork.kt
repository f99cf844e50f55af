/*
 * Runs a network search on the held server and keeps the caller's searching flag up a moment longer.
 */
package com.pellevan.backgammonplyground.ui.sync

import com.pellevan.backgammonplyground.sync.SyncServer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/** Searches the network with the current server, if any, then returns after a short pause. */
internal suspend fun searchNetwork(server: AtomicReference<SyncServer?>) {
    server.get()?.searchNetwork()
    // Keeps the caller's searching flag true for at least 500 ms after the call returns, even
    // when no server is held; the caller clears it.
    delay(500)
}
