/*
 * Tallies unordered rolls in a 36-slot table indexed high-first; add and plus return new instances
 * rather than mutating.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/**
 * Tally of observed rolls. counts[i] = observations of the roll with
 * index (high - 1) * 6 + (low - 1).
 */
@Serializable
data class DiceTotals(val counts: List<Int> = List(36) { 0 }) {
    val rolls: Int get() = counts.sum()
    // Doubles lie at index i*7, e.g. 55 at 28.
    val doubles: Int get() = (0 until 6).sumOf { counts[it * 6 + it] }
    val pips: Int get() = counts.indices.sumOf { i ->
        val a = i / 6 + 1; val b = i % 6 + 1
        counts[i] * (if (a == b) 4 * a else a + b)
    }

    /** Number of rolls showing each face value 1..6. */
    fun faceCounts(): List<Int> = (1..6).map { f ->
        counts.indices.filter { it / 6 + 1 == f || it % 6 + 1 == f }.sumOf { counts[it] }
    }

    fun count(a: Int, b: Int): Int = counts[(maxOf(a, b) - 1) * 6 + (minOf(a, b) - 1)]
    fun add(d: Dice): DiceTotals {
        val i = (maxOf(d.d1, d.d2) - 1) * 6 + (minOf(d.d1, d.d2) - 1)
        val c = counts.toMutableList(); c[i]++; return DiceTotals(c)
    }

    // Sums slot by slot; zip truncates to the shorter list.
    operator fun plus(o: DiceTotals) = DiceTotals(counts.zip(o.counts) { a, b -> a + b })
}
