/*
 * Computes this player's match winning chance for one position by combining the engine's five
 * cumulative outcome probabilities with post-game scores from a MatchEquityTable. The constructor
 * splits the win and loss probabilities into single, gammon and backgammon shares. dead() weighs
 * fixed outcomes. The live path finds cash points by bisection, caches them per cube value and
 * doubler, and interpolates linearly between loss and cash values. cubeful blends the live and
 * dead values by x, and decision and toEmg build on it for double/take/pass answers and
 * money-scale equity.
 */
package com.pellevan.backgammonplyground.core

/**
 * Live match-cube model for one position.
 *
 * Built from the engine's five probabilities (win, gammon win, backgammon win, gammon loss,
 * backgammon loss), the points each side still needs ([a] for this player, [b] for the opponent)
 * and the cube efficiency [x]. Match winning chances come from [met].
 */
class MatchCube(
    private val met: MatchEquityTable,
    probs: List<Float>,
    private val a: Int,
    private val b: Int,
    private val crawfordGame: Boolean,
    private val x: Double,
) {
    /**
     * probs needs at least five entries: index 0 is the win chance and indices 1 to 4 are
     * cumulative gammon-win, backgammon-win, gammon-loss and backgammon-loss rates.
     */
    private val pWin = probs[0].toDouble()
    private val winProbs = probs.map { it.toDouble() }
    /**
     * Cache keyed by the cube value shifted left one bit, with the low bit set when this player is
     * the doubler; for example, points 2 for this player gives key 5.
     */
    private val cashPoints = HashMap<Long, Double>()

    private val winMix: DoubleArray   // conditional on this player winning
    private val lossMix: DoubleArray  // conditional on this player losing

    init {
        val pLose = 1 - pWin
        // Example: pWin 0.6, gammon 0.15 and backgammon 0.03 give shares 0.75, 0.2 and 0.05. A
        // near-zero pWin falls back to all single wins, which avoids dividing by zero.
        winMix = if (pWin > 1e-9) doubleArrayOf(
            (pWin - winProbs[1]) / pWin, (winProbs[1] - winProbs[2]) / pWin, winProbs[2] / pWin
        ) else doubleArrayOf(1.0, 0.0, 0.0)
        lossMix = if (pLose > 1e-9) doubleArrayOf(
            (pLose - winProbs[3]) / pLose, (winProbs[3] - winProbs[4]) / pLose, winProbs[4] / pLose
        ) else doubleArrayOf(1.0, 0.0, 0.0)
    }

    /**
     * Match winning chance after won points are taken off a and lost points off b, using this
     * position's Crawford flag.
     */
    private fun after(won: Int, lost: Int) = met.after(a, b, crawfordGame, won, lost)
    /**
     * Expected match winning chance given a win at cube p: the single, gammon and backgammon
     * shares score p, 2p and 3p.
     */
    private fun winValue(p: Int) = (0..2).sumOf { winMix[it] * after((it + 1) * p, 0) }
    private fun lossValue(p: Int) = (0..2).sumOf { lossMix[it] * after(0, (it + 1) * p) }

    /** The dead-cube match-winning chance of this player for a cube value of [v]. */
    fun dead(v: Int): Double =
        (pWin - winProbs[1]) * after(v, 0) +
            (winProbs[1] - winProbs[2]) * after(2 * v, 0) +
            winProbs[2] * after(3 * v, 0) +
            (1 - pWin - winProbs[3]) * after(0, v) +
            (winProbs[3] - winProbs[4]) * after(0, 2 * v) +
            winProbs[4] * after(0, 3 * v)

    /**
     * Doubling is never allowed in the Crawford game, and a side cannot double once the cube
     * already covers the points it needs; isP compares against a, otherwise b.
     */
    private fun canDouble(isP: Boolean, points: Int) =
        !crawfordGame && points < (if (isP) a else b)

    /** Dead-cube value for any owner, allowing the opponent's double/take or double/pass where it can double. */
    private fun deadCube(owner: CubeView, points: Int): Double {
        var d = dead(points)
        // The opponent can still double and this player's needs are already covered. This player
        // answers with the better of take (dead at 2*points) or pass, and the opponent doubles
        // only if that lowers this player's value, hence the min.
        if (owner != CubeView.MINE && a <= points && canDouble(false, points)) {
            d = minOf(d, maxOf(dead(2 * points), after(0, points)))
        }
        return d
    }

    // Values below are seen from this player; isP selects which side is the doubler.
    private fun cashValue(isP: Boolean, points: Int) =
        if (isP) after(points, 0) else 1 - after(0, points)

    /**
     * With the opponent as doubler, its win is this player's loss, so the values are flipped
     * through 1 - x.
     */
    private fun winValueOf(isP: Boolean, points: Int) =
        if (isP) winValue(points) else 1 - lossValue(points)

    private fun lossValueOf(isP: Boolean, points: Int) =
        if (isP) lossValue(points) else 1 - winValue(points)

    /**
     * The doubler's value after a take: the other side then owns the cube at 2*points with win
     * chance 1 - q, mirrored back.
     */
    private fun takeValueForDoubler(isP: Boolean, points: Int, q: Double): Double =
        1 - ownedLive(!isP, 2 * points, 1 - q)

    /**
     * The doubler's win chance at which the take value reaches the cash value. It returns 1.0 when
     * even q = 1 stays below cash, and 0.0 when q = 0 already exceeds it. Each result is cached.
     */
    private fun cashPoint(isP: Boolean, points: Int): Double {
        val key = (points.toLong() shl 1) or (if (isP) 1L else 0L)
        cashPoints[key]?.let { return it }
        val cash = cashValue(isP, points)
        val r = if (takeValueForDoubler(isP, points, 1.0) < cash) 1.0
            else if (takeValueForDoubler(isP, points, 0.0) > cash) 0.0
            else {
                // Bisection for the win probability at which taking equals cashing.
                var lo = 0.0; var hi = 1.0
                // Assumes the take value rises with q; 40 halvings narrow [0, 1] to about 1e-12.
                repeat(40) {
                    val m = (lo + hi) / 2
                    if (takeValueForDoubler(isP, points, m) < cash) lo = m else hi = m
                }
                (lo + hi) / 2
            }
        cashPoints[key] = r
        return r
    }

    /**
     * The cube owner's value at win chance q. Without cube access it is linear between the loss
     * and win values. Otherwise it runs linearly from the loss value at q = 0 to cash at the cash
     * point; for example, m 0.3, cash 0.7, p 0.8 and q 0.4 give 0.5.
     */
    private fun ownedLive(isP: Boolean, points: Int, q: Double): Double {
        val m = lossValueOf(isP, points)
        if (!canDouble(isP, points)) return q * winValueOf(isP, points) + (1 - q) * m
        val p = cashPoint(isP, points)
        val cash = cashValue(isP, points)
        if (q >= p) return tooGood(cash, winValueOf(isP, points), q, p)
        return m + (cash - m) * (if (p > 0) q / p else 1.0)
    }

    /** Value past the cash point: interpolates from the cash value toward the full win value. */
    private fun tooGood(cash: Double, w: Double, q: Double, p: Double): Double =
        if (w <= cash || p >= 1.0) cash else cash + (w - cash) * (q - p) / (1 - p)

    /** Live-cube match winning chance for the given cube owner. */
    private fun live(owner: CubeView, points: Int): Double = when (owner) {
        CubeView.MINE -> ownedLive(true, points, pWin)
        CubeView.THEIRS -> 1 - ownedLive(false, points, 1 - pWin)
        // lp is the win chance at or below which the opponent cashes (1 minus its cash point), and
        // rp is where this player cashes. Between them the value is linear; for example, lp 0.2,
        // lv 0.3, rp 0.8, rv 0.7 and pWin 0.5 give 0.5.
        CubeView.CENTRED -> {
            // loser doubles & we respond; winner doubles & we respond.
            var lp = 0.0; var lv = lossValue(points); var rp = 1.0; var rv = winValue(points)
            if (canDouble(false, points)) { lp = 1 - cashPoint(false, points); lv = after(0, points) }
            if (canDouble(true, points)) { rp = cashPoint(true, points); rv = after(points, 0) }
            when {
                // Past the opponent's point, tooGood runs from the opponent's side and the result
                // is flipped.
                pWin <= lp -> if (canDouble(false, points))
                    1 - tooGood(1 - lv, 1 - lossValue(points), 1 - pWin, 1 - lp) else lv
                pWin >= rp -> if (canDouble(true, points))
                    tooGood(rv, winValue(points), pWin, rp) else rv
                else -> lv + (rv - lv) * (pWin - lp) / (rp - lp)
            }
        }
    }

    /** This player's match winning chance at a cube value of [v] given the cube state. */
    fun cubeful(owner: CubeView, v: Int): Double =
        if (crawfordGame) dead(v)
        else x * live(owner, v) + (1 - x) * deadCube(owner, v)

    /**
     * Returns (nd, dt, dp) at a cube value of [v]:
     *  - nd: match winning chance with no double
     *  - dt: match winning chance after double/take (the opponent owns the cube); equals nd if no double is possible
     *  - dp: match winning chance after double/pass
     */
    fun decision(owner: CubeView, v: Int): Triple<Double, Double, Double> {
        val nd = cubeful(owner, v)
        // Double/pass gives this player the v points at the current cube.
        val dp = after(v, 0)
        // After a take the opponent owns the cube at 2v: its live value is flipped and blended by
        // x with the dead value for THEIRS.
        val dt = if (owner != CubeView.THEIRS && canDouble(true, v))
            x * (1 - ownedLive(false, 2 * v, 1 - pWin)) + (1 - x) * deadCube(CubeView.THEIRS, 2 * v)
        else nd
        return Triple(nd, dt, dp)
    }

    /** Can the player on roll offer a cube right now? */
    fun canDoubleNow(owner: CubeView, v: Int): Boolean = owner != CubeView.THEIRS && canDouble(true, v)

    /** Converts a match winning chance to normalised money equity at a cube value of [v]. */
    fun toEmg(mwc: Double, v: Int): Double {
        // Maps the loss chance to -1 and the win chance to +1 linearly; for example, win 0.8, loss
        // 0.4 and mwc 0.6 give 0. A degenerate spread gives 0.
        val win = after(v, 0); val loss = after(0, v)
        return if (win - loss < 1e-12) 0.0 else (2 * mwc - (win + loss)) / (win - loss)
    }
}
