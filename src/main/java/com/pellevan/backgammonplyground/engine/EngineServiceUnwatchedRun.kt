/*
 * Runs a blocking search block without reporting progress. A guard coroutine on
 * Dispatchers.Default stops the engine if cancellation arrives before the block returns.
 */
package com.pellevan.backgammonplyground.engine

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun <T> EngineService.unwatchedRun(
    block: (SearchEngine) -> T,
    e: SearchEngine,
    a: EngineActivity?,
): T = coroutineScope {
    // The guard stops the engine if this run is cancelled before the block returns.
    val finished = Ref.BooleanRef()
    val guard = launch(Dispatchers.Default) { guardUnwatched(finished, a, e) }
    try {
        block(e)
    } finally {
        // Set before cancelling the guard, so the guard's own cancellation isn't read as the
        // caller going away.
        finished.element = true
        guard.cancel()
    }
}
