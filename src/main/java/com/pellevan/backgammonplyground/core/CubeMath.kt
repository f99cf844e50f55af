/*
 * Turns a cubeless evaluation into cubeful money-game equity. cubeLife picks a cube-life weight
 * from the board, invertProbs flips a probability vector to the other side's view, and
 * moneyJanowski blends dead-cube and live-cube equity by that weight. Probability lists follow the
 * five-entry layout [W, W gammon, W backgammon, L gammon, L backgammon].
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.max

/**
 * The cube-life coefficient `x`: 0.68 in a contact position; in a race it grows with the average pip
 * count of both sides, kept between 0.6 and 0.7.
 */
fun cubeLife(board: Board): Double =
    if (!board.isRace()) 0.68 else
        (0.55 + 0.00125 * ((board.pipCount(0) + board.pipCount(1)) / 2.0)).coerceIn(0.6, 0.7)

/** The mover's probabilities seen from the opponent: `1 - p[0]`, with the win and loss gammon/backgammon entries swapped. */
fun invertProbs(p: List<Float>): List<Float> = listOf(
    1f - p[0], p[3], p[4], // W, W gammon, W backgammon → L, L gammon, L backgammon.
    p[1], p[2],
)

/**
 * Cubeful money-game equity by linear interpolation between the dead-cube equity and the live-cube
 * equity, weighted by [x].
 *
 * [p] is a cubeless evaluation `[W, W gammon, W backgammon, L gammon, L backgammon]` from the player's
 * view; [x] is the cube-life coefficient ([cubeLife] computes it); [owner] is the cube's owner from the
 * player's view. With [jacoby] and a centred cube, gammons are not counted.
 */
fun moneyJanowski(p: List<Float>, x: Double, owner: CubeView, jacoby: Boolean): Double {
    val win = p[0].toDouble()
    val lose = 1.0 - win
    // Average points per won game: a win of 0.5 with 0.1 gammons gives 1.2. A near-zero win or
    // loss falls back to 1 to avoid dividing by zero.
    val bigW = if (win > 1e-7) (win + p[1] + p[2]) / win else 1.0 // gammon factor when you win
    val bigL = if (lose > 1e-7) (lose + p[3] + p[4]) / lose else 1.0 // gammon factor when you lose

    val noG = jacoby && owner == CubeView.CENTRED
    // Cubeless dead-cube equity.
    val deadCube = if (noG) 2.0 * win - 1.0 else win * bigW - lose * bigL
    // With no gammons (bigW = bigL = 1) this gives a take point of 0.2 and a cash point of 0.8.
    val takePoint = (bigL - 0.5) / (bigW + bigL + 0.5)
    val cashPoint = (bigL + 1.0) / (bigW + bigL + 0.5)
    // Live-cube equity at the take point and beyond the cash point.
    val takeEq = if (noG) -1.0 else -bigL + (bigL - 1.0) * win / max(takePoint, 1e-7)
    val doubleEq = if (noG) 1.0 else (1.0 + (bigW - 1.0) * (win - cashPoint) / max(1.0 - cashPoint, 1e-7))
    val cubedSpread = when (owner) {
        CubeView.MINE -> if (win >= cashPoint) doubleEq else -bigL + (1.0 + bigL) * win / cashPoint
        CubeView.THEIRS -> if (win <= takePoint) takeEq else -1.0 + (bigW + 1.0) * (win - takePoint) / (1.0 - takePoint)
        CubeView.CENTRED -> when {
            win <= takePoint -> takeEq
            win >= cashPoint -> doubleEq
            else -> -1.0 + 2.0 * (win - takePoint) / (cashPoint - takePoint)
        }
    }
    // Example with a centred cube, no gammons, win 0.6 and x 0.68: cubedSpread 0.333, deadCube
    // 0.2, result about 0.291.
    return x * cubedSpread + (1.0 - x) * deadCube
}
