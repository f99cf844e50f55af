/*
 * Asks the server held in the shared reference to connect to the address typed into the state.
 */
package com.pellevan.backgammonplyground.ui.sync

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.sync.SyncServer
import java.util.concurrent.atomic.AtomicReference

/** Connects the current server, if any, to the address in [address]. */
internal suspend fun connectToAddress(server: AtomicReference<SyncServer?>, address: MutableState<String>) {
    // The reference is read once; with no server held, nothing happens and the address is ignored.
    server.get()?.connectTo(address.value)
}
