/*
 * Keeps the progress of one search observable as a nullable state flow and drops updates from
 * searches that have already ended. Ended searches are tracked by a single rising id watermark, so
 * ids are assumed to grow with each new search. Publish and end share one lock, so a late publish
 * can never bring back a bar that end just cleared.
 */
package com.pellevan.backgammonplyground.engine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the progress of the search being watched as a [flow].
 *
 * A [SearchProgress] is shown via [publish] unless its search has already ended;
 * [end] clears it and marks that and every earlier search stale.
 */
internal class WatchedProgress {
    /**
     * Null means no progress bar is shown; it starts that way and returns to it after end.
     */
    private val _flow = MutableStateFlow<SearchProgress?>(null)
    val flow: StateFlow<SearchProgress?> = _flow

    /** Highest ended search id; progress at or below it is ignored. */
    private var ended = 0L

    @Synchronized
    fun publish(p: SearchProgress) { if (p.id > ended) _flow.value = p }

    /** Stop watching [id]: clear the bar, and mark this and every earlier search stale. */
    @Synchronized
    fun end(id: Long) {
        // maxOf keeps the watermark from moving back, so ending 3 after ending 5 leaves it at 5.
        ended = maxOf(ended, id)
        // Only stale progress is cleared: with ended at 5, progress for search 7 stays visible.
        if (_flow.value?.id?.let { it <= ended } == true) _flow.value = null
    }
}
