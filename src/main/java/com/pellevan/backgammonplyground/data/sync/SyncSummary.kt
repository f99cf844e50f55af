/*
 * Turns the per-kind counts from one sync into short, readable lines, checking cancellation first,
 * then emptiness, then building one line each for additions, updates and removals.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

/**
 * What a sync changed, counted per kind of item.
 */
@Serializable
data class SyncSummary(
    val added: Map<String, Int> = emptyMap(),
    val changed: Map<String, Int> = emptyMap(),
    val removed: Map<String, Int> = emptyMap(),
    val cancelled: Boolean = false,
) {
    /**
     * Ignores cancelled, and a map holding only zero counts still counts as not empty.
     */
    val isEmpty get() = added.isEmpty() && changed.isEmpty() && removed.isEmpty()

    /** Short, human-readable lines describing this summary. */
    fun lines(): List<String> {
        if (cancelled) return listOf("Cancelled: nothing was changed here.")
        if (isEmpty) return listOf("Nothing to bring here: already up to date.")
        // This order sets the order of parts within a line; count keys not listed here never
        // appear.
        val kinds = listOf(
            "match" to ("match" to "matches"),
            "position" to ("position" to "positions"),
            "category" to ("folder" to "folders"),
            "blunder" to ("error" to "errors"),
            "set" to ("set" to "sets"),
            "answer" to ("quiz answer" to "quiz answers"),
        )
        fun line(verb: String, counts: Map<String, Int>): String? {
            val parts = kinds.mapNotNull { (kind, names) ->
                val n = counts[kind] ?: return@mapNotNull null
                // Zero or negative counts are dropped; for example, category to 1 gives "1
                // folder".
                if (n <= 0) return@mapNotNull null
                "$n ${if (n == 1) names.first else names.second}"
            }
            if (parts.isEmpty()) return null
            return "$verb: ${parts.joinToString()}."
        }
        // If every count was zero or unlisted, the summary falls back to "Updated.".
        return listOfNotNull(
            line("Added", added),
            line("Updated", changed),
            line("Removed", removed),
        ).ifEmpty { listOf("Updated.") }
    }
}
