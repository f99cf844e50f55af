/*
 * Publishes a progress snapshot every 150 ms until its coroutine is cancelled. If cancellation
 * comes before the run is marked finished, it asks the monitor to stop the search.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.SearchMonitor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun EngineService.runTicker(
    id: Long,
    waiting: Waiting,
    mon: SearchMonitor,
    started: Long,
    limit: Long,
    finished: Ref.BooleanRef,
) {
    try {
        while (true) {
            watchedProgress.publish(
                SearchProgress(
                    id,
                    waiting,
                    mon.what,
                    mon.done,
                    mon.total,
                    started,
                    limit,
                ),
            )
            // This delay is also the cancellation point that ends the endless loop.
            delay(150L)
        }
    } finally {
        // The ticker stopped before the run finished (cancelled or failed): ask the search to stop.
        if (!finished.element) mon.requestStop()
    }
}
