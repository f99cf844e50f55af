/*
 * Builds the speed-test pieces for the home screen: a one-line summary of the last stored result,
 * checker and cube depth ladders with relative cost ratios, and a timer for one search. The
 * ladders pair each Depth with a ratio that grows with ply and filter width; in match play,
 * rollout rungs are added after them. timeOne warms the engine, then times a single search while a
 * sibling coroutine waits for the cap and cancels the engine if the search is still running.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Format a speed-test timestamp for display, or null if never run. */
fun speedTestLine(s: Settings): String? {
    // A timestamp of zero or below means no run was recorded, so the caller gets null.
    if (s.speedTestAt <= 0L) return null
    // The stored epoch milliseconds are shown as a medium-style date in the default locale.
    val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(s.speedTestAt))
    return "Speed test run on $date: recommends ${s.speedTestResult}."
}

/** Wall-time formatter — ms under a second, two-decimal seconds at/over 1 s. */
private fun fmt(ms: Double): String =
    if (ms >= 1000) String.format("%.2f s", ms / 1000) else String.format("%.0f ms", ms)

private const val WARM = 2

/** Maps each rung to the depth offered for the given speed, keeping one rung per depth code. */
private fun List<Rung>.offered(slow: Boolean): List<Rung> =
    map { Rung(it.depth.offered(slow), it.ratio) }.distinctBy { it.depth.code }

/**
 * Checker-play depth ladder with relative cost ratios. Match play adds rollout rungs,
 * whose ratios are quartered on GPU.
 */
private fun checkerLadder(match: Boolean, gpu: Boolean): List<Rung> {
    // Ratios are costs relative to 1-ply; for example, 3-ply WIDE is counted as 50 times 1-ply.
    val laddered = listOf(
        Rung(Depth(1), 1.0),
        Rung(Depth(2, MoveFilter.FAST), 6.0),
        Rung(Depth(3, MoveFilter.FAST), 20.0),
        Rung(Depth(3, MoveFilter.WIDE), 50.0),
        Rung(Depth(4, MoveFilter.FAST), 120.0),
    )
    // zip stops at the shorter list, so there are at most three rollout rungs. On GPU each ratio
    // is quartered, so 900.0 becomes 225.0.
    val rollouts = if (!match) emptyList() else GameSearch.T_GAMES.zip(listOf(350.0, 900.0, 1800.0)).map { (g, r) ->
        Rung(Depth(4, MoveFilter.WIDE, GameSearch.tRoller(g, free = false)), if (gpu) r / 4 else r)
    }
    return laddered + rollouts
}

/** Cube ladder — same principle, a heavier class. */
private fun cubeLadder(match: Boolean, gpu: Boolean): List<Rung> {
    val laddered = listOf(
        Rung(Depth(1), 1.0),
        Rung(Depth(2), 5.0),
        Rung(Depth(3, MoveFilter.FAST), 15.0),
        Rung(Depth(3), 30.0),
        Rung(Depth(4, MoveFilter.FAST), 80.0),
        Rung(Depth(4), 200.0),
    )
    // Cube rollouts use 3-ply WIDE with free = true; on GPU, 1600.0 becomes 400.0.
    val rollouts = if (!match) emptyList() else GameSearch.T_GAMES.zip(listOf(300.0, 800.0, 1600.0)).map { (g, r) ->
        Rung(Depth(3, MoveFilter.WIDE, GameSearch.tRoller(g, free = true)), if (gpu) r / 4 else r)
    }
    return laddered + rollouts
}

/** Cube context for a position — outside match play it keeps no match length, score or Crawford. */
private fun ctxOf(p: PositionSetup, match: Boolean): CubeContext {
    val c = CubeContext(p.matchLength, p.score, p.crawford, p.jacoby, p.cube, p.onRoll)
    // Jacoby, cube and player on roll are kept in both branches.
    return if (match) c else c.copy(matchLength = 0, score = listOf(0, 0), crawford = false)
}

/** One depth timed as a request: warm engine, then one measured search, stopped at the cap. */
private suspend fun timeOne(app: PlyGroundApp, p: PositionSetup, match: Boolean, code: Int, capMs: Long, what: String): Timed {
    val ctx = ctxOf(p, match)
    val d = p.dice
    // This warm-up evaluation runs before t0, so its cost is not part of the measured time.
    app.engine.run(EngineKind.PURETD) { evalCube(p, ctx, d) }
    var capped = false
    val t0 = System.nanoTime()
    // coroutineScope waits for every child, so the cap job must be cancelled once the timed run
    // returns; otherwise the scope would always last capMs.
    coroutineScope {
        val cap = launch {
            delay(capMs)
            capped = true
            app.engine.cancel()
        }
        withContext(EngineLabel("Speed test: $what")) { timedRun(app, d, p, ctx, code) }
        cap.cancel()
    }
    // Nanoseconds divided by 1e6 give milliseconds, so 1,500,000 ns becomes 1.5 ms.
    return Timed((System.nanoTime() - t0) / 1e6, capped)
}

/** No thermal reading is taken; always reports 0. */
private fun thermal(unused: Unit = Unit): Int = 0
