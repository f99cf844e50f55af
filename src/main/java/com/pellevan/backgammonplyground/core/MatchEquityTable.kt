/*
 * Supplies match winning chances by score. Scores within 25 away come from KazarossMet; longer
 * matches use a recursive model built from fixed gammon and backgammon rates. compute, centred,
 * doublePoint and ownedByOLow call back into met at smaller scores or with larger cubes, so every
 * call works down toward the table range or a finished match. Results are memoised per instance in
 * memo and doublePoints. after applies the Crawford rule for callers that pass a Crawford flag,
 * while model serves the internal recursion.
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.min

/**
 * Match equity table.
 *
 * For scores up to 25 away it uses [KazarossMet.mwc]; beyond that it computes match winning
 * chances from the gammon rate [g], backgammon rate [bg] and cube efficiency [x].
 */
class MatchEquityTable(
    private val g: Double = 0.27,
    private val bg: Double = 0.0132,
    private val x: Double = 0.68,
) {
    /**
     * The share of games won as singles; the defaults give 1 - 0.27 - 0.0132 = 0.7168.
     */
    private val single = 1.0 - g - bg
    private val memo = HashMap<Long, Double>()
    private val doublePoints = HashMap<Long, Double>()

    /** P(this player wins the match) with [a] points needed and the opponent [b] needed. */
    fun met(a: Int, b: Int, post: Boolean): Double {
        // Checked before b, so a score where both sides need zero or fewer counts as won.
        if (a <= 0) return 1.0
        if (b <= 0) return 0.0
        // post matters only when one side is 1 away, so it is dropped otherwise.
        if (a <= 25 && b <= 25) return KazarossMet.mwc(a, b, post && minOf(a, b) == 1)
        // The same scores are evaluated many times; memoise per table object.
        val key = (a.toLong() shl 32) or (b.toLong() shl 1) or (if (post) 1L else 0L)
        return memo.getOrPut(key) { compute(a, b, post) }
    }

    /**
     * P(this player wins the match) after this player scores [won] points and the opponent
     * scores [lost], applying the Crawford rule to decide whether the resulting score is post-Crawford.
     */
    fun after(a: Int, b: Int, crawfordGame: Boolean, won: Int, lost: Int): Double {
        val a2 = a - won; val b2 = b - lost
        if (a2 <= 0) return 1.0
        if (b2 <= 0) return 0.0
        // The game is post-Crawford only if someone was already 1 away and this is not the
        // Crawford game. After a Crawford game the next one is post-Crawford; for example, a 3, b
        // 1 and won 1 give met(2, 1, true).
        val postNow = minOf(a, b) == 1 && !crawfordGame
        val postNext = crawfordGame || postNow
        return met(a2, b2, postNext && minOf(a2, b2) == 1)
    }

    /** P(this player wins the match) after scoring [won] and conceding [lost]; the result is
     *  post-Crawford if [post] is set or either side was already 1 away. */
    private fun model(ownScore: Int, oppScore: Int, won: Int, lost: Int, post: Boolean): Double {
        val a2 = ownScore - won; val b2 = oppScore - lost
        if (a2 <= 0) return 1.0
        if (b2 <= 0) return 0.0
        // Unlike after, there is no separate Crawford flag: any 1-away score before the game makes
        // the next 1-away score post-Crawford.
        val nowPost = post || minOf(ownScore, oppScore) == 1
        return met(a2, b2, nowPost && minOf(a2, b2) == 1)
    }

    /** Gammon-weighted match winning chance after this player wins a game at cube value [points]. */
    private fun win(ownScore: Int, oppScore: Int, points: Int, post: Boolean) =
        single * model(ownScore, oppScore, points, 0, post) +
            g * model(ownScore, oppScore, 2 * points, 0, post) +
            bg * model(ownScore, oppScore, 3 * points, 0, post)

    /** Gammon-weighted match winning chance after this player loses a game at cube value [points]. */
    private fun loss(ownScore: Int, oppScore: Int, points: Int, post: Boolean) =
        single * model(ownScore, oppScore, 0, points, post) +
            g * model(ownScore, oppScore, 0, 2 * points, post) +
            bg * model(ownScore, oppScore, 0, 3 * points, post)

    private fun compute(ownScore: Int, oppScore: Int, post: Boolean): Double {
        // Both sides 1 away is a single deciding game.
        if (ownScore == 1 && oppScore == 1) return 0.5
        if (minOf(ownScore, oppScore) == 1) {
            // Crawford game: no doubling, even game.
            if (!post) return 0.5 * win(ownScore, oppScore, 1, false) + 0.5 * loss(ownScore, oppScore, 1, false)
            // Post-Crawford: the leader's value mirrors the trailer's; the trailer doubles at once,
            // so the value is the lower of double/take and double/pass.
            if (ownScore == 1) return 1.0 - met(oppScore, ownScore, true)
            // The trailer's double is taken as an even game at cube 2, against the leader passing
            // and conceding one point.
            val take = 0.5 * win(ownScore, oppScore, 2, true) + 0.5 * loss(ownScore, oppScore, 2, true)
            val drop = model(ownScore, oppScore, 1, 0, true)
            return min(take, drop)
        }
        // Open cube: blend the live centred-cube value with the dead-cube value by the cube efficiency.
        val live = centred(ownScore, oppScore, 1, 0.5)
        val dead = 0.5 * win(ownScore, oppScore, 1, false) + 0.5 * loss(ownScore, oppScore, 1, false)
        return x * live + (1.0 - x) * dead
    }

    /** Game win probability at which the side needing [ownScore] doubles at cube value [points];
     *  null if it cannot usefully double. Results are cached, with -1 marking null. */
    private fun doublePoint(ownScore: Int, oppScore: Int, points: Int): Double? {
        // Recursion through ownedByOLow doubles points each step, so it stops here.
        if (points >= ownScore) return null  // cube already covers the points needed
        // ownScore fills bits from 40, oppScore bits 20 to 39 and points the low 20; a stored -1
        // stands for null and is filtered by takeIf.
        val key = (ownScore.toLong() shl 40) or (oppScore.toLong() shl 20) or points.toLong()
        if (doublePoints.containsKey(key)) return doublePoints[key]?.takeIf { it >= 0 }
        val passValue = model(ownScore, oppScore, points, 0, false)
        val (loP, loV) = ownedByOLow(ownScore, oppScore, 2 * points)
        val hiV = win(ownScore, oppScore, 2 * points, false)
        // Solves take value = passValue, where the take value is linear in p as c0 + c1·p. Its
        // live part runs from loV at loP to hiV at 1, and its dead part from l to hiV. For
        // example, x 1, loP 0.2, loV 0.3, hiV 0.9 and passValue 0.6 give kLive 0.75, c0 0.15 and p
        // 0.6.
        val d: Double? = if (hiV <= passValue) null else {
            val l = loss(ownScore, oppScore, 2 * points, false)
            val kLive = if (loP < 1) (hiV - loV) / (1 - loP) else 0.0
            val c0 = x * (loV - kLive * loP) + (1 - x) * l
            val c1 = x * kLive + (1 - x) * (hiV - l)
            val p = if (c1 > 0) (passValue - c0) / c1 else 1.0
            p.coerceIn(if (x == 1.0) loP else 0.0, 1.0)
        }
        doublePoints[key] = d ?: -1.0
        return d
    }

    /** Lower end of this side's range when the opponent owns the cube at [points]: the win probability
     *  at which the opponent doubles, and this side's match winning chance there. */
    private fun ownedByOLow(ownScore: Int, oppScore: Int, points: Int): Pair<Double, Double> {
        val d = doublePoint(oppScore, ownScore, points)
        // If the opponent can double, this side's range starts at 1 - d, with the value of
        // conceding points there. Otherwise the range starts at 0 with the gammon-weighted loss.
        return if (d != null) Pair(1 - d, model(ownScore, oppScore, 0, points, false))
        else Pair(0.0, loss(ownScore, oppScore, points, false))
    }

    /** Live match winning chance on a centred cube at value [points], interpolated linearly in the
     *  game win probability [p] between both sides' doubling points. */
    private fun centred(ownScore: Int, oppScore: Int, points: Int, p: Double): Double {
        val right = doublePoint(ownScore, oppScore, points)
        val left = doublePoint(oppScore, ownScore, points)
        // Without a doubling point the range ends at 1 (or starts at 0) with the gammon-weighted
        // win or loss; otherwise the end takes the pass value.
        val rp = right ?: 1.0
        val rv = if (right != null) model(ownScore, oppScore, points, 0, false) else win(ownScore, oppScore, points, false)
        val lp = if (left != null) 1 - left else 0.0
        val lv = if (left != null) model(ownScore, oppScore, 0, points, false) else loss(ownScore, oppScore, points, false)
        return when {
            p >= rp -> rv
            p <= lp -> lv
            else -> lv + (rv - lv) * (p - lp) / (rp - lp)
        }
    }

    companion object {
        /**
         * One lazily built table with the default rates, whose caches are shared by every caller
         * that uses it.
         */
        val DEFAULT by lazy { MatchEquityTable() }
    }
}
