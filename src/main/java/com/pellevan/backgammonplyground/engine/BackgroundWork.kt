/*
 * Keeps user-visible background work items in a StateFlow of immutable maps keyed by item key, so
 * observers receive a fresh map after each put or remove. stopAll asks each item to stop, and eta
 * turns a remaining time in milliseconds into display text.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** User-visible background work items, keyed by their item key. */
class BackgroundWork {
    /**
     * update retries on contention, so concurrent put and remove calls never drop each other's
     * change.
     */
    private val _items = MutableStateFlow<Map<String, WorkItem>>(emptyMap())
    val items: StateFlow<Map<String, WorkItem>> = _items.asStateFlow()

    /** Adds the item, replacing any item with the same key. */
    fun put(item: WorkItem) = _items.update { it + (item.key to item) }

    fun remove(key: String) = _items.update { it - key }

    /**
     * Asks every registered item to stop, logging the stop and any failure. Works on a snapshot
     * of the items.
     */
    fun stopAll() {
        val items = _items.value.values.toList()
        if (items.isEmpty()) return
        AppLog.i("Background work: Stop all (" + items.joinToString { "${it.label}, ${it.left} left" } + ")")
        // runCatching stops one failing item from skipping the rest.
        items.forEach { item -> runCatching { item.stop() }.onFailure { AppLog.error("Stopping ${item.label} failed", it) } }
    }

    companion object {
        /** Rough duration text: minutes from 90 s on, else seconds rounded to the nearest 10
         *  (at least 10 s). */
        fun eta(ms: Long): String = when {
            // E.g. 150000 ms gives 180000 / 60000 = 3 min; 44000 ms gives 4 * 10 = 40 s; 2000 ms
            // rounds to 0, raised to 10 s.
            ms >= 90_000L -> "about ${(ms + 30_000) / 60_000} min"
            else -> "about ${((ms + 5_000) / 10_000).coerceAtLeast(1L) * 10} s"
        }
    }
}
