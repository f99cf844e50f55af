/*
 * Runs a blocking search block on the caller's coroutine while a ticker on Dispatchers.Default
 * publishes its progress. The monitor is attached to both the engine and the service only while
 * the block runs. Cleanup marks the run finished before it cancels the ticker, then ends progress
 * for the id and logs any run that went past its limit.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.SearchMonitor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun <T> EngineService.runWatched(
    e: SearchEngine,
    mon: SearchMonitor,
    block: (SearchEngine) -> T,
    id: Long,
    started: Long,
    limit: Long,
    waiting: Waiting,
): T = coroutineScope {
    // Set once the block has returned, so the ticker's cancellation doesn't ask for a stop.
    val finished = Ref.BooleanRef()
    val ticker = launch(Dispatchers.Default) {
        runTicker(id, waiting, mon, started, limit, finished)
    }
    e.monitor = mon
    watched = mon
    try {
        block(e)
    } finally {
        finished.element = true
        e.monitor = null
        watched = null
        ticker.cancel()
        watchedProgress.end(id)
        // started must be in milliseconds on the nanoTime clock: with started 1000, now 2500 and
        // limit 1200, ms is 1500 and the run is logged.
        val ms = System.nanoTime() / 1_000_000 - started
        if (ms >= limit) {
            AppLog.i("Watched search ($waiting) ran past its limit: $ms ms, \"${mon.what}\" ${mon.done} of ${mon.total}, stop asked: ${mon.stop}")
        }
    }
}
