/*
 * A search depth: plies, the move filter, an optional game search, and whether the search was
 * stopped before it finished. Each depth packs into one Int code, the form that settings,
 * candidates and analyses store: plain codes run below 100 (plies + 10 × filter index, plus 50 when
 * incomplete), so Depth(n).code is n itself; a search adds 100 × its GameSearch code, so every code
 * of 100 and up is a search. A dual code holds a money depth and a match depth at once, and
 * resolve picks the one that applies.
 */
package com.pellevan.backgammonplyground.core

data class Depth(
    val plies: Int,
    val filter: MoveFilter = MoveFilter.ALL,
    val search: GameSearch? = null,
    /** Stopped before it finished. */
    val incomplete: Boolean = false,
) {
    val code: Int
        get() = (search?.code ?: 0) * 100 + (if (incomplete) 50 else 0) + FILTERS.indexOf(filter) * 10 + plies

    /** The same plies and filter, without the search and the incomplete mark. */
    val plain: Depth get() = Depth(plies, filter)

    /** For example "3-ply", "3-ply, fast", "T-Roller 144"; the cube's filter only tells fast. */
    fun label(cube: Boolean = false): String {
        val base = search?.label ?: when {
            plies <= 1 || filter == MoveFilter.ALL || cube && filter != MoveFilter.FAST -> "$plies-ply"
            else -> "$plies-ply, ${filter.label}"
        }
        return if (incomplete) "$base (incomplete)" else base
    }

    /** Searched at least as deeply as [other]: no fewer plies, as wide a filter, as many games. */
    fun atLeast(other: Depth): Boolean {
        if (incomplete) return false
        val s = other.search
        if (s != null) return search != null && search.cube == s.cube && search.games >= s.games && plies >= s.plies
        if (search != null) return plies >= other.plies
        return plies > other.plies || plies == other.plies && BREADTH.indexOf(filter) >= BREADTH.indexOf(other.filter)
    }

    /** The depth as offered on this device: without the slow modes, plain depths above 1 ply run FAST. */
    fun offered(slowModes: Boolean): Depth =
        if (slowModes || search != null || plies <= 1) this else copy(filter = MoveFilter.FAST)

    companion object {
        // Index order of the code: ALL first, so a bare ply count is its own code.
        private val FILTERS = listOf(MoveFilter.ALL, MoveFilter.NARROW, MoveFilter.NORMAL, MoveFilter.WIDE, MoveFilter.FAST)

        // Filters from the quickest search to the fullest.
        private val BREADTH = listOf(MoveFilter.FAST, MoveFilter.NARROW, MoveFilter.NORMAL, MoveFilter.WIDE, MoveFilter.ALL)

        /** The depths the race search can be set to. */
        val RACE_DEPTHS = listOf(0, 1, 2, 3, 4)

        private const val DUAL = 100_000_000

        /** The depth of [code]; a dual code gives its money depth. */
        fun of(code: Int): Depth {
            val c = resolve(code, false).coerceAtLeast(0)
            val rest = c % 100
            val r = rest % 50
            return Depth(r % 10, FILTERS.getOrElse(r / 10) { MoveFilter.ALL }, GameSearch.of(c / 100), rest >= 50)
        }

        /** One code for a money depth and a match depth; equal depths give the code itself. */
        fun dual(moneyCode: Int, matchCode: Int): Int =
            if (moneyCode == matchCode) moneyCode else DUAL + moneyCode * 10_000 + matchCode

        /** The depth code that applies in a match or in money play; a single code applies to both. */
        fun resolve(code: Int, match: Boolean): Int =
            if (code < DUAL) code else if (match) (code - DUAL) % 10_000 else (code - DUAL) / 10_000
    }
}
