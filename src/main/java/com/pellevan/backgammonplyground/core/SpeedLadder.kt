/*
 * Chooses the deepest affordable level on an ordered ladder: ladderStart estimates a starting
 * index from cost ratios, and climbLadder probes around it with a fits check that can abort the
 * whole search.
 */
package com.pellevan.backgammonplyground.core

/**
 * Speed-ladder climb: pick the deepest level that [fits], starting from [start]
 * (clamped to the ladder).
 *
 * If the start level doesn't fit, levels below it are tried downwards and the first
 * one that fits is returned (0 when none does). Otherwise the climb goes up while the
 * next level still fits.
 *
 * A `null` from [fits] aborts the climb and the result is `null`.
 */
suspend fun climbLadder(size: Int, start: Int, fits: suspend (Int) -> Boolean?): Int? {
    require(size > 0)
    val s = start.coerceIn(0, size - 1)
    if (!(fits(s) ?: return null)) {
        // Example: size 5, start 3 fails, 2 fails, 1 fits, so 1 is returned without trying 0.
        for (i in s - 1 downTo 0) if (fits(i) ?: return null) return i
        return 0
    }
    var best = s
    // Example: size 4, start 1 fits, 2 fits, 3 fails gives 2; the climb stops at the first level
    // that fails.
    while (best + 1 < size && (fits(best + 1) ?: return null)) best++
    return best
}

/**
 * Index of the last entry in [ratios] whose estimated cost `baseMs * ratio` fits
 * [budgetMs], or 0 when none fits.
 */
fun ladderStart(baseMs: Double, ratios: List<Double>, budgetMs: Int): Int =
    ratios.indexOfLast { baseMs * it <= budgetMs }.coerceAtLeast(0)
