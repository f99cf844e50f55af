/*
 * Rates players against CPU opponents. A CPU level, plus a mistake rate for the Mistakes level,
 * yields an opponent rating, and winProbability turns the rating gap and match length into an
 * expected score. update then moves a rating toward the actual result, and title buckets that
 * rating into a label.
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/** Maps an AI level to a (phantom) ELO rating and converts game results into rating
 *  changes via a logistic Elo formula. */
object Elo {
    /**
     * Default rating, which falls in the Intermediate band of title.
     */
    const val START = 1500.0

    /** Estimated rating for a "Mistakes" CPU, derived from its estimated pr and
     *  floored at 1300; every other level uses the fixed table. */
    fun cpuRating(level: CpuLevel, rate: MistakeRate?): Double =
        if (level == CpuLevel.MISTAKES && rate != null)
            (2050.0 - 15.0 * rate.estimatedPr).coerceAtLeast(1300.0)
        else
            cpuRating(level)

    /** Fixed CPU rating per level. */
    fun cpuRating(level: CpuLevel): Double = when (level) {
        CpuLevel.BEGINNER -> 1400.0
        CpuLevel.CASUAL -> 1500.0
        CpuLevel.INTERMEDIATE -> 1600.0
        CpuLevel.ADVANCED -> 1750.0
        CpuLevel.EXPERT -> 1850.0
        CpuLevel.WORLD_CLASS -> 2000.0
        CpuLevel.SUPREMO -> 2025.0
        CpuLevel.GRANDMASTER -> 2050.0
        CpuLevel.STRONG -> 2060.0
        CpuLevel.MAXIMUM -> 2075.0
        CpuLevel.NEW_BEST -> 2080.0
        CpuLevel.MISTAKES -> 2050.0
    }

    /** Probability that `rating` beats `opponent` over `length` points; the rating gap is
     *  scaled by sqrt(length). */
    fun winProbability(rating: Double, opponent: Double, length: Int): Double {
        val d = rating - opponent
        // Equal ratings give 0.5; a 100-point edge gives about 0.53 at length 1 and about 0.59 at
        // length 9.
        return 1.0 - 1.0 / (10.0.pow(d * sqrt(length.toDouble()) / 2000.0) + 1.0)
    }

    /** New rating after a result, weighted by sqrt(length) and by experience (K decays with experience). */
    fun update(rating: Double, experience: Int, opponent: Double, length: Int, won: Boolean): Double {
        val expected = winProbability(rating, opponent, length)
        // K starts at 5 with zero experience, is 2.5 at 250, and stays at 1 from 400 on.
        val k = max(1.0, 5.0 - experience / 100.0)
        val change = 4.0 * sqrt(length.toDouble()) * (if (won) 1.0 - expected else -expected)
        // Example: 1500 against 1500 at length 1, won with zero experience, gives 5 × 4 × 0.5 =
        // +10, so the new rating is 1510.
        return rating + k * change
    }

    fun title(rating: Double): String = when {
        // The test is strictly above 2000, so exactly 2000 reads as Expert.
        rating > 2000 -> "World Class"
        rating >= 1850 -> "Expert"
        rating >= 1700 -> "Advanced"
        rating >= 1500 -> "Intermediate"
        else -> "Beginner"
    }
}
