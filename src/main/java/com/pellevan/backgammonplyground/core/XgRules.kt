/*
 * Maps weighted errors, PR and luck to severity labels, rating bands and an Elo-like number. Each
 * function depends only on its arguments and these constants.
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.exp

/**
 * Grading and rating constants: severity thresholds, match-length weighting, the PR scale and
 * the rating and luck bands.
 */
object XgRules {

    /** Error beyond which a decision is an error. */
    const val ERROR_THRESHOLD = 0.02f

    /** Error beyond which a decision is a blunder. */
    const val BLUNDER_THRESHOLD = 0.08f

    /** Spread across a roll's checker plays below which the choice is obvious. */
    const val OBVIOUS_CHECKER_SPREAD = 0.001f

    /** Margin below which a cube decision is obvious. */
    const val OBVIOUS_CUBE_MARGIN = 0.20f

    /** Error beyond which a decision is an inaccuracy. */
    const val OPTIONAL_EPSILON = 0.0005f

    const val VERY_NEGATIVE = -0.9f

    /** Error weighting in one-point matches. */
    const val ONE_POINT_MATCH_FACTOR = 1.5f

    /** Scale from average error to PR. */
    const val PR_SCALE = 500.0f

    /**
     * Only one-point matches are weighted up. There an error of 0.04 becomes 0.06.
     */
    fun errorFactor(matchLength: Int): Float = if (matchLength == 1) ONE_POINT_MATCH_FACTOR else 1f

    /**
     * Bounds are strict, so exactly 0.08 is an ERROR. Anything at or below 0.0005, negatives
     * included, is NONE.
     */
    fun severity(weightedError: Float): Severity = when {
        weightedError > BLUNDER_THRESHOLD -> Severity.BLUNDER
        weightedError > ERROR_THRESHOLD -> Severity.ERROR
        weightedError > OPTIONAL_EPSILON -> Severity.INACCURACY
        else -> Severity.NONE
    }

    /** Rating band name for a PR value. */
    fun ratingName(pr: Double): String = when {
        pr < 0.0 -> "Wow!"
        pr < 2.5 -> "World Champ"
        pr < 5.0 -> "World Class"
        pr < 7.5 -> "Expert"
        pr < 12.5 -> "Advanced"
        pr < 17.5 -> "Intermediate"
        pr < 22.5 -> "Casual Player"
        pr < 30.0 -> "Beginner"
        else -> "Distracted"
    }

    /** Luck band from the total [luck] over [rolls] rolls, or null when there were no rolls. */
    fun luckRating(luck: Double, rolls: Int): String? {
        if (rolls == 0) return null
        // Average luck per roll is scaled by ten. For example, luck 3.0 over 60 rolls gives 0.5,
        // which is Lucky.
        val r = luck / rolls * 10.0
        return when {
            r > 0.6 -> "Very lucky"
            r > 0.3 -> "Lucky"
            r < -0.6 -> "Very unlucky"
            r < -0.3 -> "Unlucky"
            else -> "Average"
        }
    }

    /**
     * Maps a PR value to an Elo-like rating.
     */
    fun eloEquivalent(pr: Double): Double {
        val performance = -pr / PR_SCALE
        // The result is a logistic curve bounded between 732 and 2732. PR 0 gives about 2240, and
        // higher PR moves toward 732.
        return 1.0 / (1.0 + exp(-performance * 40.0 - 1.12)) * 2000.0 + 732.0
    }
}
