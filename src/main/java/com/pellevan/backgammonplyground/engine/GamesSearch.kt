/*
 * Builds eight rows of equity swings from a match equity table, one row for each cube value from 1
 * to 128, each seen from both players' sides.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.MatchEquityTable

/**
 * Match-equity weights per cube value: entry `g` is for cube value `2^g` and
 * holds the five equity swings seen from (a, b), followed by those from (b, a).
 */
fun gameWeights(met: MatchEquityTable, a: Int, b: Int, crawford: Boolean): Array<FloatArray> =
    Array(8) { g ->
        val s = 1 shl g

        // Swings of a single win, gammon over single, backgammon over gammon,
        // then gammon loss over single loss and backgammon loss over gammon loss.
        fun side(me: Int, opp: Int): List<Float> {
            fun after(won: Int, lost: Int): Double = met.after(me, opp, crawford, won, lost)

            // Single, gammon and backgammon results at cube s are s, 2s and 3s points. With g = 2,
            // s is 4, so these are 4, 8 and 12 points.
            val l1 = after(0, s)
            val lg = after(0, 2 * s)
            val lb = after(0, 3 * s)
            val w1 = after(s, 0)
            val wg = after(2 * s, 0)
            val wb = after(3 * s, 0)
            return listOf(w1 - l1, wg - w1, wb - wg, lg - l1, lb - lg).map { it.toFloat() }
        }

        (side(a, b) + side(b, a)).toFloatArray()
    }
