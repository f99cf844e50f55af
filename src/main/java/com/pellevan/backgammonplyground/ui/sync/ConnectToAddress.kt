/*
 * Asks the server held in the shared reference to connect to the typed address.
 */
package com.pellevan.backgammonplyground.ui.sync

import com.pellevan.backgammonplyground.sync.SyncServer
import java.util.concurrent.atomic.AtomicReference

/** Connects the current server, if any, to [address]. */
internal suspend fun connectToAddress(server: AtomicReference<SyncServer?>, address: String) {
    // The reference is read once; with no server held, nothing happens and the address is ignored.
    server.get()?.connectTo(address)
}
