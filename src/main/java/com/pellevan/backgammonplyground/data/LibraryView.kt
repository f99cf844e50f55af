/*
 * Turns stored match rows into what the match library shows: each side's PR decoded from its
 * stored performance JSON, the human's WON or LOST outcome, and the ordered match list. list runs
 * LibraryFilter.passes against one shared now, then picks an order from LibrarySort. Value sorts
 * go through listBy, which sorts matches that have a value and appends the rest newest first.
 * Unreadable PR JSON counts as no value rather than as an error.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.PerformanceTotals
import kotlinx.serialization.decodeFromString

/**
 * The library's derived view of match rows: grade names, per-side outcome and PR, and the filtered, sorted match list.
 */
object LibraryView {
    val GRADES = listOf("World Champ", "World Class", "Expert", "Advanced", "Intermediate", "Casual Player", "Beginner", "Distracted")

    /** Total PR stored for one side of a finished match, or null when there is none or it can't be read. */
    fun pr(performance: String?): Double? = performance?.let { runCatching { appJson.decodeFromString<PerformanceTotals>(it) }.getOrNull()?.pr }

    /** Which side won a finished match, or null when there is no winner. */
    fun outcome(m: MatchEntity): LibraryOutcome? = when {
        // Any status other than 1 gives no outcome.
        m.status != 1 -> null
        // With length 0 the result comes from the score: 5 to 3 is WON, 3 to 5 is LOST, and 3 to 3
        // is null.
        m.length == 0 -> when {
            m.humanScore > m.cpuScore -> LibraryOutcome.WON
            m.humanScore < m.cpuScore -> LibraryOutcome.LOST
            else -> null // scores level
        }
        // Otherwise winner 0 is the human side and 1 is the CPU side.
        m.winner == 0 -> LibraryOutcome.WON
        m.winner == 1 -> LibraryOutcome.LOST
        else -> null // no winner recorded
    }

    /**
     * The matches passing [filter], sorted by [sort]. For value-based sorts, games without a value go after the rest, newest
     * first, so a number is never invented.
     */
    fun list(all: List<MatchEntity>, filter: LibraryFilter, sort: LibrarySort, now: Long = System.currentTimeMillis()): List<MatchEntity> {
        // All rows are checked against the same now, so a slow filter can't shift the window
        // partway through.
        val kept = all.filter { filter.passes(it, now) }
        return when (sort) {
            LibrarySort.NEWEST -> kept.sortedByDescending { it.startedAt }
            LibrarySort.OLDEST -> kept.sortedBy { it.startedAt }
            LibrarySort.MY_PR_BEST -> listBy(kept, descending = false) { pr(it.humanPerformance) }
            LibrarySort.MY_PR_WORST -> listBy(kept, descending = true) { pr(it.humanPerformance) }
            LibrarySort.OPP_PR_BEST -> listBy(kept, descending = false) { pr(it.cpuPerformance) }
            LibrarySort.OPP_PR_WORST -> listBy(kept, descending = true) { pr(it.cpuPerformance) }
            LibrarySort.RATING -> listBy(kept, descending = true) { it.eloAfter }
            // The change needs both ratings, so 1510 after and 1500 before gives 10, and either
            // one missing leaves the match without a value.
            LibrarySort.RATING_CHANGE -> listBy(kept, descending = true) { m ->
                m.eloAfter?.let { a -> m.eloBefore?.let { b -> a - b } }
            }
        }
    }

    /** Games with a value sorted by it (descending or ascending), games without a value after, newest first. */
    private fun <T : Comparable<T>> listBy(kept: List<MatchEntity>, descending: Boolean, value: (MatchEntity) -> T?): List<MatchEntity> {
        // Only matches with non-null values reach the comparator, so the sort never compares a
        // null.
        val (known, unknown) = kept.partition { value(it) != null }
        val rated = if (descending) known.sortedByDescending(value) else known.sortedBy(value)
        // The matches without a value always come last, whatever the direction.
        return rated + unknown.sortedByDescending { it.startedAt }
    }
}
