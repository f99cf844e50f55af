package com.pellevan.backgammonplyground.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CubeMathsTest {

    private fun eval(nd: Float, dt: Float, dp: Float = 1f) =
        CubeEval(nd, dt, dp, maxOf(nd, minOf(dt, dp)), minOf(dt, dp) > nd, dt <= dp, false, true, emptyList())

    @Test
    fun doubleTakeErrors() {
        // A double and take: not doubling costs 0.2, passing costs 0.4.
        val e = eval(nd = 0.4f, dt = 0.6f)
        assertEquals(0f, DecisionMath.doubleError(e, true))
        assertEquals(0.2f, DecisionMath.doubleError(e, false), 1e-6f)
        assertEquals(0f, DecisionMath.takeError(e, DecisionKind.TAKE))
        assertEquals(0.4f, DecisionMath.takeError(e, DecisionKind.PASS), 1e-6f)
        assertEquals(0.6f, CubeChoice.DOUBLE_PASS.error(e) + CubeChoice.NO_DOUBLE.error(e), 1e-6f)
        assertTrue(DecisionMath.isDoubleDecision(e, false))
        // Far from a double, not doubling is no decision.
        assertFalse(DecisionMath.isDoubleDecision(eval(nd = 0.1f, dt = -0.4f), false))
    }

    @Test
    fun beaversAndRaccoons() {
        // The taker is the favourite: a beaver doubles the stake against the doubler.
        val e = eval(nd = -0.1f, dt = -0.15f)
        assertEquals(-0.3f, DecisionMath.afterDouble(e, beavers = true), 1e-6f)
        assertEquals(0.2f, DecisionMath.doubleError(e, true, beavers = true), 1e-6f)
        assertEquals(0.15f, DecisionMath.takeError(e, DecisionKind.TAKE, beavers = true), 1e-6f)
        assertEquals(0f, DecisionMath.takeError(e, DecisionKind.BEAVER, beavers = true))
        assertEquals(0.3f, DecisionMath.raccoonError(e, raccoon = true), 1e-6f)
        assertEquals(0f, DecisionMath.raccoonError(e, raccoon = false))
    }

    @Test
    fun matchEquityBeforeAndAfterCrawford() {
        val met = MatchEquityTable.DEFAULT
        assertEquals(0.5, met.met(1, 1, false))
        for ((a, b) in listOf(2 to 1, 3 to 5, 7 to 4, 25 to 24)) assertEquals(1.0, met.met(a, b, false) + met.met(b, a, false), 1e-9)
        // The Crawford game favours the leader; once it is over the trailer may double at once.
        assertTrue(met.met(2, 1, false) in 0.25..0.40)
        assertEquals(0.5, met.met(2, 1, true), 1e-9)
        assertTrue(met.met(3, 1, true) < met.met(2, 1, true))
        // 3-away winning the Crawford game's single point plays on post-Crawford at 2-away.
        assertEquals(met.met(2, 1, true), met.after(3, 1, crawfordGame = true, won = 1, lost = 0), 1e-9)
        // Leading is worth more, within the table and beyond it.
        assertTrue(met.met(4, 5, false) > met.met(5, 4, false))
        assertTrue(met.met(25, 26, false) > 0.5 && met.met(26, 25, false) < 0.5)
    }
}
