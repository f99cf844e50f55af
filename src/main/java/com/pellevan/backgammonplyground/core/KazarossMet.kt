/*
 * Match winning chances for scores up to 25 away, before and after Crawford, built once from
 * gammon and backgammon rates the way a Kazaross-style table is: post-Crawford the trailer doubles
 * at once and the leader takes or drops, whichever is better for him; the Crawford game has no
 * cube; other scores blend a live cube, valued between both sides' cash points, with a dead cube
 * by the cube life index. Rates are those of MatchEquityTable's own model, so its longer matches
 * join this table smoothly.
 */
package com.pellevan.backgammonplyground.core

object KazarossMet {
    const val MAX = 25

    private const val G = 0.27
    private const val BG = 0.0132
    private const val X = 0.68
    private const val SINGLE = 1.0 - G - BG

    // [a][b] for the side needing a against the side needing b; post only for 1-away scores.
    private val built by lazy { Builder() }

    /** P(the side needing [a] points wins the match) against a side needing [b]. */
    fun mwc(a: Int, b: Int, post: Boolean): Double {
        if (a <= 0) return 1.0
        if (b <= 0) return 0.0
        require(a <= MAX && b <= MAX) { "Only scores up to $MAX away: $a, $b" }
        return if (post && minOf(a, b) == 1) built.post[a][b] else built.pre[a][b]
    }

    private class Builder {
        val pre = Array(MAX + 1) { DoubleArray(MAX + 1) { Double.NaN } }
        val post = Array(MAX + 1) { DoubleArray(MAX + 1) { Double.NaN } }
        private val cash = HashMap<Long, Double>()

        init {
            for (a in 1..MAX) for (b in 1..MAX) {
                met(a, b, false)
                if (minOf(a, b) == 1) met(a, b, true)
            }
        }

        fun met(a: Int, b: Int, isPost: Boolean): Double {
            if (a <= 0) return 1.0
            if (b <= 0) return 0.0
            val p = isPost && minOf(a, b) == 1
            val t = if (p) post else pre
            if (t[a][b].isNaN()) t[a][b] = compute(a, b, p)
            return t[a][b]
        }

        // Match chance after this side wins [won] and loses [lost] points; a 1-away score
        // reached from a 1-away score is post-Crawford.
        private fun model(a: Int, b: Int, won: Int, lost: Int, isPost: Boolean): Double =
            met(a - won, b - lost, isPost || minOf(a, b) == 1)

        private fun win(a: Int, b: Int, cube: Int, isPost: Boolean) =
            SINGLE * model(a, b, cube, 0, isPost) + G * model(a, b, 2 * cube, 0, isPost) + BG * model(a, b, 3 * cube, 0, isPost)

        private fun loss(a: Int, b: Int, cube: Int, isPost: Boolean) =
            SINGLE * model(a, b, 0, cube, isPost) + G * model(a, b, 0, 2 * cube, isPost) + BG * model(a, b, 0, 3 * cube, isPost)

        private fun compute(a: Int, b: Int, isPost: Boolean): Double {
            if (a == 1 && b == 1) return 0.5
            if (minOf(a, b) == 1) {
                if (!isPost) return 0.5 * win(a, b, 1, false) + 0.5 * loss(a, b, 1, false)
                if (a == 1) return 1.0 - met(b, a, true)
                // The trailer doubles at once; the leader takes or drops, whichever leaves the
                // trailer less.
                return minOf(0.5 * win(a, b, 2, true) + 0.5 * loss(a, b, 2, true), model(a, b, 1, 0, true))
            }
            val live = centred(a, b, 1)
            val dead = 0.5 * win(a, b, 1, false) + 0.5 * loss(a, b, 1, false)
            return X * live + (1.0 - X) * dead
        }

        // Game winning chance at which the side needing [a] cashes a cube of [cube]; null when
        // the cube already covers what it needs or the opponent would never drop.
        private fun cashPoint(a: Int, b: Int, cube: Int): Double? {
            if (cube >= a) return null
            val key = (a.toLong() shl 40) or (b.toLong() shl 20) or cube.toLong()
            cash[key]?.let { return it.takeIf { d -> d >= 0 } }
            val dropped = model(a, b, cube, 0, false)
            // The opponent owns the cube at twice the value: his cash point bounds this side's range.
            val o = cashPoint(b, a, 2 * cube)
            val loP = if (o != null) 1 - o else 0.0
            val loV = if (o != null) model(a, b, 0, 2 * cube, false) else loss(a, b, 2 * cube, false)
            val hiV = win(a, b, 2 * cube, false)
            val d = if (hiV <= dropped) null else {
                // The take is worth c0 + c1·p; it equals the drop at the cash point.
                val l = loss(a, b, 2 * cube, false)
                val k = if (loP < 1) (hiV - loV) / (1 - loP) else 0.0
                val c0 = X * (loV - k * loP) + (1 - X) * l
                val c1 = X * k + (1 - X) * (hiV - l)
                (if (c1 > 0) (dropped - c0) / c1 else 1.0).coerceIn(0.0, 1.0)
            }
            cash[key] = d ?: -1.0
            return d
        }

        // A centred cube of [cube] in an even game, valued on the line between both cash points.
        private fun centred(a: Int, b: Int, cube: Int): Double {
            val right = cashPoint(a, b, cube)
            val left = cashPoint(b, a, cube)
            val rp = right ?: 1.0
            val rv = if (right != null) model(a, b, cube, 0, false) else win(a, b, cube, false)
            val lp = if (left != null) 1 - left else 0.0
            val lv = if (left != null) model(a, b, 0, cube, false) else loss(a, b, cube, false)
            return when {
                0.5 >= rp -> rv
                0.5 <= lp -> lv
                else -> lv + (rv - lv) * (0.5 - lp) / (rp - lp)
            }
        }
    }
}
