/*
 * Produces a polling flow that samples a shared counter on a fixed interval.
 */
package com.pellevan.backgammonplyground

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Emits the current raise count, then again every 300 ms, forever. */
internal fun wakeups(raise: AtomicInteger): Flow<Int> = flow {
    while (true) {
        // Reads the counter fresh on each pass, so unchanged values are emitted again.
        emit(raise.get())
        delay(300)
    }
}
