/*
 * Holds everything shown when a game ends: its result, performance totals for both sides, the
 * score and match status, plus counters that default to zero or false.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.GameResult
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.data.MatchReport

/**
 * reviewGame and markedGame default to gameNumber, so unless set they refer to the game just
 * finished; gameNumber 3 makes both 3.
 */
data class GameOverInfo(
    val result: GameResult,
    val gamePerformance: PerformanceTotals,
    val cpuPerformance: PerformanceTotals,
    val score: List<Int>,
    val matchOver: Boolean,
    val matchWinner: Int?,
    val isMoney: Boolean,
    val matchId: Long,
    val gameNumber: Int,
    val matchLength: Int,
    val match: MatchReport?,
    val mistakes: Int = 0,
    val afterMatch: Boolean = false,
    val reviewGame: Int = gameNumber,
    val offerAnalysis: Boolean = false,
    val marked: Int = 0,
    val markedGame: Int = gameNumber,
    val notAnalyzed: Int = 0,
)
