/*
 * Tests a position's right, wrong and neutral answer counts against conditions kept as prefixed
 * string keys in a set. Each entry pairs a predicate with a group. `matches` turns keys back into
 * entries through `of`, groups them, and requires each group present to have at least one passing
 * predicate. `text` renders the same parsed set for display, ordered by declaration. Keys that
 * `of` cannot parse are dropped, so they never affect matching or text.
 */
package com.pellevan.backgammonplyground.core

/**
 * Quiz-stats conditions stored as keys with a `quiz:` prefix in a condition
 * set; conditions OR within a group and AND across groups.
 *
 *  - [Group.ANSWERS] — which answer outcomes occurred (≥1).
 *  - [Group.BALANCE] — net (rights − misses) vs a threshold, e.g. net ≤ −3
 *    means the misses lead by at least three.
 */
enum class QuizFilter(
    val title: String,
    val group: Group,
    val test: (right: Int, wrong: Int, neutral: Int) -> Boolean,
) {
    /**
     * Neutral answers count as tries, so a position with only neutral answers is not "not tried".
     */
    NOT_TRIED("Not tried yet", Group.ANSWERS, { r, w, n -> r + w + n == 0 }),
    SOME_RIGHT("Answered right", Group.ANSWERS, { r, _, _ -> r > 0 }),
    SOME_NEUTRAL("Neutral", Group.ANSWERS, { _, _, n -> n > 0 }),
    SOME_WRONG("Missed", Group.ANSWERS, { _, w, _ -> w > 0 }),
    /**
     * Balance predicates overlap: right 1, wrong 4 gives −3, which passes all four "≤" entries at
     * once.
     */
    BALANCE_BELOW_3("≤ −3", Group.BALANCE, { r, w, _ -> r - w <= -3 }),
    BALANCE_BELOW_2("≤ −2", Group.BALANCE, { r, w, _ -> r - w <= -2 }),
    BALANCE_BELOW_1("≤ −1", Group.BALANCE, { r, w, _ -> r - w <= -1 }),
    BALANCE_BELOW("≤ 0", Group.BALANCE, { r, w, _ -> r - w <= 0 }),
    BALANCE_ZERO("0", Group.BALANCE, { r, w, _ -> r == w }),
    BALANCE_ABOVE("≥ 0", Group.BALANCE, { r, w, _ -> r - w >= 0 }),
    BALANCE_ABOVE_1("≥ +1", Group.BALANCE, { r, w, _ -> r - w >= 1 }),
    BALANCE_ABOVE_2("≥ +2", Group.BALANCE, { r, w, _ -> r - w >= 2 }),
    BALANCE_ABOVE_3("≥ +3", Group.BALANCE, { r, w, _ -> r - w >= 3 });

    /**
     * `key` and `of` round-trip: SOME_WRONG maps to "quiz:SOME_WRONG" and back.
     */
    val key: String get() = "$PREFIX$name"

    enum class Group(val title: String) {
        ANSWERS("Quiz answers"),
        BALANCE("Quiz balance (right − missed)"),
    }

    companion object {
        private const val PREFIX = "quiz:"

        /**
         * Returns null for a key without the prefix or one naming no entry, such as "quiz:FOO".
         */
        fun of(key: String): QuizFilter? =
            if (key.startsWith(PREFIX)) entries.firstOrNull { it.name == key.removePrefix(PREFIX) } else null

        /** True when every quiz group in [filter] has at least one condition met (or there is none). */
        fun matches(right: Int, wrong: Int, filter: Set<String>, neutral: Int = 0): Boolean {
            // An empty set, or one with no quiz keys, yields no groups, so `all` returns true and
            // nothing is filtered out.
            val groups = filter.mapNotNull { of(it) }.groupBy { it.group }
            return groups.all { (_, conds) -> conds.any { it.test(right, wrong, neutral) } }
        }

        /** Compact human text for a filter set ("Quiz answers: Missed · …"). */
        fun text(filter: Set<String>): String =
            filter.mapNotNull { of(it) }
                .sortedBy { it.ordinal }
                .groupBy { it.group }
                .entries.joinToString(" · ") { (g, cs) ->
                    "${g.title}: ${cs.joinToString(" or ") { it.title }}"
                }
    }
}
