/*
 * Runs a network search on the held server and afterwards resets the searching flag.
 */
package com.pellevan.backgammonplyground.ui.sync

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.sync.SyncServer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/** Searches the network with the current server, if any, then clears [searching] after a short pause. */
private suspend fun searchNetworkThenStop(server: AtomicReference<SyncServer?>, searching: MutableState<Boolean>) {
    server.get()?.searchNetwork()
    // Keeps searching true for at least 500 ms after the call returns; the flag is cleared even
    // when no server is held.
    delay(500)
    searching.value = false
}
