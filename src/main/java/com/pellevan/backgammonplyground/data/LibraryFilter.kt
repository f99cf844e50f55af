/*
 * Holds the library browser's facet selections and tests MatchEntity rows against them. passes
 * checks each facet in turn and returns false at the first one a match fails. parts turns the same
 * state into chip labels. encode and decode convert the filter to and from one string of eight
 * fields, and the two must agree on field positions. The all-default NONE value is what active
 * compares against.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.core.XgRules

/**
 * The faceted-search filter for the [LibraryView] browser.
 *
 * Every facet is *multi-select with OR within a dimension and AND across them*;
 * an empty set on a dimension means "no constraint".
 * [passes] is the membership test, and the whole value round-trips through
 * [encode]/[decode].
 *
 * "period" is a small preset set, resolved client-side from `MatchEntity.startedAt`.
 */
data class LibraryFilter(
    val outcomes: Set<LibraryOutcome> = emptySet(),
    val kinds: Set<LibraryKind> = emptySet(),
    val lengths: Set<Int> = emptySet(),
    /** [Opponent.name] values. */
    val opponents: Set<String> = emptySet(),
    /** PR grade names ([XgRules.ratingName]). */
    val grades: Set<String> = emptySet(),
    val favourites: Boolean = false,
    /** null = don't care; true = only matches with a PR; false = only without. */
    val analyzed: Boolean? = null,
    val period: LibraryPeriod = LibraryPeriod.ANY,
) {
    /** True when any facet actually narrows the result. */
    val active: Boolean get() = this != NONE

    /**
     * The active filters as short human-readable chip labels, in a stable order
     * (outcome, kind, length, opponent, grade, favourites, analyzed, period).
     * An empty facet contributes nothing.
     */
    fun parts(): List<String> = buildList {
        if (outcomes.isNotEmpty()) add(outcomes.joinToString(" or ") { it.label })
        if (kinds.isNotEmpty()) add(kinds.joinToString(" or ") { it.label })
        // Sorting keeps the chip text stable whatever the set order, so {7, 3} gives "3-pt, 7-pt".
        if (lengths.isNotEmpty()) add(lengths.sorted().joinToString(", ") { "$it-pt" })
        // A single opponent is named, and two or more collapse to a count such as "3 opponents".
        if (opponents.isNotEmpty()) add(if (opponents.size == 1) "vs ${opponents.first()}" else "${opponents.size} opponents")
        if (grades.isNotEmpty()) add(if (grades.size == 1) grades.first() else "${grades.size} PR grades")
        if (favourites) add("Favourites")
        // A null analyzed setting adds no chip.
        analyzed?.let { add(if (it) "Analyzed" else "Not analyzed") }
        if (period != LibraryPeriod.ANY) add(period.label)
    }

    /** @param now injectable "current time" so [LibraryPeriod] is deterministic under test. */
    fun passes(m: MatchEntity, now: Long = System.currentTimeMillis()): Boolean {
        // The PR is derived once because both the grade check and the analyzed check use it.
        val pr = LibraryView.pr(m.humanPerformance)
        if (outcomes.isNotEmpty() && LibraryView.outcome(m) !in outcomes) return false
        // A length of 0 counts as MONEY and any other length as MATCH.
        if (kinds.isNotEmpty() && (if (m.length == 0) LibraryKind.MONEY else LibraryKind.MATCH) !in kinds) return false
        if (lengths.isNotEmpty() && m.length !in lengths) return false
        if (opponents.isNotEmpty() && Opponent.name(m.cpuLevel) !in opponents) return false
        // Once any grade is chosen, matches without a PR are always excluded.
        if (grades.isNotEmpty() && (pr == null || XgRules.ratingName(pr) !in grades)) return false
        if (favourites && !m.favourite) return false
        // Compares the wanted state with whether a PR exists, so false keeps only matches without
        // one.
        if (analyzed != null && analyzed != (pr != null)) return false
        // period.days in milliseconds (86 400 000 ms per day)
        if (period.days > 0 && m.startedAt < now - period.days * 86_400_000L) return false
        // Reached only when no facet rejects the match, so NONE passes every match.
        return true
    }

    /** Compact, single-line encoding. Fields joined by US (\u001f). */
    fun encode(): String = listOf(
        outcomes.joinToString(",") { it.name },
        kinds.joinToString(",") { it.name },
        lengths.joinToString(","),
        opponents.joinToString("\n"),
        grades.joinToString("\n"),
        if (favourites) "1" else "",
        analyzed?.let { if (it) "1" else "0" } ?: "",
        period.name,
    ).joinToString(SEP)

    companion object {
        // Separates the eight fields. Within a field, values are joined by commas or newlines.
        private const val SEP = "\u001F"

        /** The empty (no-op) filter. */
        val NONE = LibraryFilter()

        /** Inverse of [encode]; blank input decodes to [NONE], unknown values are skipped. */
        fun decode(text: String): LibraryFilter {
            // Empty or whitespace-only input skips parsing entirely.
            if (text.isBlank()) return NONE
            val p = text.split(SEP)
            // A missing index yields an empty list. Splitting "" gives [""], which the blank
            // filter drops.
            fun list(i: Int, sep: String) = p.getOrNull(i).orEmpty().split(sep).filter { it.isNotBlank() }
            // Unknown names and non-numeric lengths become null and are dropped, and toSet removes
            // duplicates.
            return LibraryFilter(
                outcomes = list(0, ",").mapNotNull { n -> LibraryOutcome.entries.firstOrNull { it.name == n } }.toSet(),
                kinds = list(1, ",").mapNotNull { n -> LibraryKind.entries.firstOrNull { it.name == n } }.toSet(),
                lengths = list(2, ",").mapNotNull { it.toIntOrNull() }.toSet(),
                opponents = list(3, "\n").toSet(),
                grades = list(4, "\n").toSet(),
                favourites = p.getOrNull(5) == "1",
                analyzed = when (p.getOrNull(6)) { "1" -> true; "0" -> false; else -> null },
                period = LibraryPeriod.entries.firstOrNull { it.name == p.getOrNull(7) } ?: LibraryPeriod.ANY,
            )
        }
    }
}
