/*
 * Used for sorting candidates with the best equity first.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.Candidate

import java.util.Comparator

// Orders candidates from highest to lowest equity.
internal class EquityDescendingComparator : Comparator<Candidate> {
    /**
     * The arguments are swapped to reverse the natural order, and equal equities return 0.
     */
    override fun compare(a: Candidate, b: Candidate): Int = b.equity.compareTo(a.equity)
}
