/*
 * Holds, as one immutable value, everything the game screen shows: the match and board, dice order
 * and dimming, steps and movable set, hints, previews, analysis progress, notices and settings.
 * Every field has a default, so GameUiState() alone describes the starting screen: still loading,
 * no match or dice request, Board.INITIAL, default Settings, and nothing busy. As a data class, it
 * changes only through copy with the fields that differ, and two states with equal fields compare
 * equal.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.Feedback
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.board.MoveArrow

/**
 * Null in a nullable field means that item is absent, such as no match, feedback, preview board or
 * queued resignation. Every Boolean defaults to false except loading and inStats, which start
 * true. Lists and sets default to empty, so diceOrder and diceDim both start at length zero.
 */
data class GameUiState(
    val loading: Boolean = true,
    val diceRequest: DiceRequest? = null,
    val match: MatchState? = null,
    val inStats: Boolean = true,
    val board: Board = Board.INITIAL,
    val busy: Boolean = false,
    /** Text shown while busy, if any. */
    val busyText: String? = null,
    val steps: List<Step> = emptyList(),
    val movable: Set<Int> = emptySet(),
    val diceOrder: List<Int> = emptyList(),
    /** Per-die dim level, parallel to [diceOrder]. */
    val diceDim: List<Float> = emptyList(),
    val diceError: Boolean = false,
    /** Dice of the latest CPU move. */
    val cpuLastDice: Dice? = null,
    val moveComplete: Boolean = false,
    val noLegalMove: Boolean = false,
    val feedback: Feedback? = null,
    val retry: RetryUi? = null,
    val preview: Board? = null,
    /** Arrows drawn for the previewed move. */
    val previewArrows: List<MoveArrow> = emptyList(),
    val previewCandidate: Int? = null,
    val hint: CheckerAnalysis? = null,
    val cubeHint: CubeEval? = null,
    val hinted: Boolean = false,
    val marking: Boolean = false,
    val viewing: Int? = null,
    val message: String? = null,
    val lastCpuSteps: List<Step> = emptyList(),
    val lastCpuHits: Set<Int> = emptySet(),
    val gameOver: GameOverInfo? = null,
    val settings: Settings = Settings(),
    /** Meter readings; null when no meter is shown. */
    val meter: List<Float>? = null,
    val error: String? = null,
    /** Whether the game is being finished automatically. */
    val autoFinishing: Boolean = false,
    /** The current notice shown on the board. */
    val notice: BoardNotice? = null,
    /** A resignation awaiting confirmation. */
    val queuedResign: WinType? = null,
    /** Positions still awaiting analysis. */
    val analysisLeft: Int = 0,
    /** Estimated time left for the analysis, if known. */
    val analysisEta: Long? = null,
    /** Whether the "keep rolling" option is offered. */
    val keepRolling: Boolean = false,
    /** Whether max bear-off is in effect for the current game. */
    val maxBearOff: Boolean = false,
    /** Whether the meter also shows its numbers. */
    val meterNumbers: Boolean = false
)
