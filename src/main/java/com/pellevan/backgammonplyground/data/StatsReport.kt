/*
 * Holds one immutable snapshot of play results, with separate performance and dice totals for the
 * human and CPU sides. The only computed member combines both sides' move counts with the human's
 * total error.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DiceTotals
import com.pellevan.backgammonplyground.core.PerformanceTotals

/**
 * Aggregated play statistics: match and game results, money-game points, per-side
 * performance and dice totals, and the rating and PR histories.
 */
data class StatsReport(
    val matchesPlayed: Int,
    val matchesWon: Int,
    val gamesPlayed: Int,
    val gamesWon: Int,
    val gammonsWon: Int,
    val gammonsLost: Int,
    val backgammonsWon: Int,
    val backgammonsLost: Int,
    val moneyGames: Int,
    val moneyPointsWon: Int,
    val moneyPointsLost: Int,
    val human: PerformanceTotals,
    val cpu: PerformanceTotals,
    val humanDice: DiceTotals,
    val cpuDice: DiceTotals,
    val elo: Double,
    val eloHistory: List<Pair<Long, Double>>,
    val experience: Int,
    val prHistory: List<PrPoint>,
) {
    /**
     * The human's total error per thousand moves, counting the moves of both sides,
     * or null when no moves have been played.
     */
    val njErrorRate: Double?
        get() {
            val moves = human.moves + cpu.moves
            // Example: a human.totalError of 5.0 with 40 human and 60 CPU moves gives 1000.0 * 5.0
            // / 100 = 50.0. The zero check returns null rather than dividing by zero.
            return if (moves == 0) null else 1000.0 * human.totalError / moves
        }
}
