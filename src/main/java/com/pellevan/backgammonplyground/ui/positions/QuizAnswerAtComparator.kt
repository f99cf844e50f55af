/*
 * Compares two quiz answers only by their at values, in ascending order.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.QuizAnswer

/** Orders quiz answers oldest first. */
internal class AtComparator : Comparator<QuizAnswer> {
    override fun compare(a: QuizAnswer, b: QuizAnswer) = compareValues(a.at, b.at)
}
