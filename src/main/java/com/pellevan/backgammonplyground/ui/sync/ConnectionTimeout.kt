/*
 * Gives an invitation a deadline by waiting up to five minutes for the connection signal; if none
 * arrives, it closes the server and marks the step as failed.
 */
package com.pellevan.backgammonplyground.ui.sync

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.sync.SyncServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Closes the server and reports the code as expired when no peer has connected within the timeout.
 */
internal suspend fun watchSync(server: SyncServer, connected: CompletableDeferred<Unit>, step: MutableState<SyncStep>) {
    // await returns Unit when it succeeds, so null here means only a timeout; 5 × 60,000 ms =
    // 300,000 ms.
    if (withTimeoutOrNull(CONNECTION_TIMEOUT_MS) { connected.await() } == null) {
        server.close()
        step.value = SyncStep.Failed("The code has expired.")
    }
}

/** How long an invitation stays open before it expires. */
private const val CONNECTION_TIMEOUT_MS = 5L * 60_000L
