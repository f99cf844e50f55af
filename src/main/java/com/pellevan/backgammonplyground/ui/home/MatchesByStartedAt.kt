package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.data.MatchEntity
import java.util.Comparator
import kotlin.comparisons.compareValues

// Oldest-first by startedAt, as `matches.sortedBy { it.startedAt }` orders them.
private object MatchesByStartedAt : Comparator<MatchEntity> {
    /**
     * Oldest first by startedAt. Equal times compare as zero, so a stable sort keeps them in their
     * input order.
     */
    override fun compare(a: MatchEntity, b: MatchEntity): Int = compareValues(a.startedAt, b.startedAt)
}
