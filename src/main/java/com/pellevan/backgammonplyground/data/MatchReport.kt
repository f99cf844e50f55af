package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.PerformanceTotals

/** Summary of a match with each side's performance totals. */
data class MatchReport(
    val games: Int,
    val gamesWon: List<Int>,
    val human: PerformanceTotals,
    val cpu: PerformanceTotals,
    val eloBefore: Double? = null,  // Elo entering this match
    val eloAfter: Double? = null,   // Elo after this match
)
