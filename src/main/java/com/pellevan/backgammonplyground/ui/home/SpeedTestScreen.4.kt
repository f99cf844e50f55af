/*
 * Runs a speed test in a coroutine and recommends analysis depths for four categories: unlimited
 * games and matches, each for checker play and cube decisions. For each category, category() times
 * 1-ply on the hard reference position to pick a starting rung, then climbs the depth ladder,
 * timing every reference position at each rung. A rung fits when the hard position stays within
 * the budget. Progress goes to the shared lines list. running, applied, rec and job are Compose
 * states the caller reads. Only a run that finishes all four categories writes its recommendations
 * and per-layer timings into settings.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.RefDifficulty
import com.pellevan.backgammonplyground.core.ReferencePositions
import com.pellevan.backgammonplyground.core.climbLadder
import com.pellevan.backgammonplyground.core.ladderStart
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineFiles
import com.pellevan.backgammonplyground.cpuName
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun runSpeedTest(
    lines: SnapshotStateList<String>,
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    applied: MutableState<Boolean>,
    rec: MutableState<List<Depth>?>,
    app: PlyGroundApp,
    cores: Int,
    budget: AnalysisBudget,
    settings: State<Settings?>,
    job: MutableState<Job?>,
) {
    // Clear everything before launching, so the screen never mixes a stale recommendation or old
    // lines with the new run.
    running.value = true
    applied.value = false
    rec.value = null
    lines.clear()
    job.value = scope.launch {
        try {
            // If settings have not loaded, the run ends silently; finally still clears running.
            val s = settings.value ?: return@launch
            val gpu = app.engine.gpuState.startsWith("on") || (s.gpuGames && s.gpuCheck.isNotEmpty())
            val level = EngineFiles.loadedLevel ?: "not loaded"
            say(lines, "${System.getProperty("os.name")} ${System.getProperty("os.version")}, " +
                "${System.getProperty("os.arch")}, ${cpuName()}, $cores cores, " +
                "engine $level; budget ${budget.title} (${fmt(budget.ms.toDouble())}), judged on the hard position; " +
                "GPU games ${if (s.gpuGames) "on" else "off"}")

            // Refuse to start while the computer is already warm.
            if (thermal() >= 2) {
                say(lines, "The computer is warm (thermal status ${thermal()}): " +
                    "let it cool and run the test again.")
                return@launch
            }

            // Every single timing stops at three times the budget, e.g. a 2000 ms budget gives a
            // 6000 ms cap, and such a trial is marked capped.
            val cap = 3 * budget.ms
            val layers = mutableListOf<String>()
            val recommended = mutableListOf<Depth>()
            // The order fixes the indices of recommended: 0 and 1 are unlimited checker and cube,
            // 2 and 3 are match checker and cube, as read below.
            for ((label, cube, match) in listOf(
                Triple("Unlimited games, checker play", false, false),
                Triple("Unlimited games, cube decisions", true, false),
                Triple("Matches, checker play", false, true),
                Triple("Matches, cube decisions", true, true),
            )) {
                // Null means category stopped because the computer stayed warm, so nothing is
                // recommended or saved.
                val depth = category(gpu, s, app, cap, budget, lines, layers, label, cube, match)
                    ?: return@launch
                recommended.add(depth)
            }
            rec.value = recommended
            val money = "checker play ${recommended[0].label()}, " +
                "cube decisions ${recommended[1].label(true)}"
            val matchLine = "checker play ${recommended[2].label()}, " +
                "cube decisions ${recommended[3].label(true)}"
            say(lines, "Recommended for unlimited games: $money")
            say(lines, "Recommended for matches: $matchLine")
            app.settings.update { it.copy(
                measuredAtMs = System.currentTimeMillis(),
                measuredSummary = "$money; in matches $matchLine",
                measuredLayers = layers.joinToString(";"),
            ) }
        } catch (e: CancellationException) {
            say(lines, "Stopped.")
            // Rethrowing keeps the coroutine cancelled rather than treating the stop as a normal
            // finish.
            throw e
        } catch (e: Exception) {
            AppLog.error("Speed test failed", e)
            lines.add("The test failed: ${e.message}")
        } finally {
            // Runs on every exit: success, warmth, missing settings, cancellation or failure.
            running.value = false
        }
    }
}

/**
 * Measures 1-ply on the hard position to pick the starting rung, then climbs
 * the ladder, timing each rung on every reference position. Returns the
 * recommended depth, or null when the test stopped.
 */
private suspend fun category(
    gpu: Boolean,
    s: Settings,
    app: PlyGroundApp,
    cap: Long,
    budget: AnalysisBudget,
    lines: SnapshotStateList<String>,
    layers: MutableList<String>,
    title: String,
    cube: Boolean,
    match: Boolean,
): Depth? {
    val refs = ReferencePositions.of(cube)
    // first throws if no position is marked hard; the generic handler in runSpeedTest then reports
    // the failure.
    val hard = refs.first { it.difficulty == RefDifficulty.HARD }
    // The ladder, as the user allowed it.
    val depths = offered(if (cube) cubeLadder(match, gpu) else checkerLadder(match, gpu), s.slowModes)
    // The floor of 0.5 ms keeps a near-instant 1-ply timing from giving ladderStart a zero base.
    val baseMs = timeOne(app, hard.setup, match, Depth(1).code, cap,
        "$title, 1-ply").ms.coerceAtLeast(0.5)
    val entry = ladderStart(baseMs, depths.map { it.ratio }, budget.ms)
    say(lines, "$title: 1-ply " + fmt(baseMs) + " on the hard position, " +
        "starting at ${depths[entry].depth.label(cube)}")

    val refs0 = refs
    // The lambda judges rung k: true if it fits, false if over, null to abort. climbLadder gives
    // back the chosen index or null, and null makes this function return null.
    val idx = climbLadder(depths.size, entry) { k ->
        if (!cool(lines)) {
            say(lines, "Stopped: the computer stays warm. The results so far are above.")
            return@climbLadder null
        }
        val depth = depths[k].depth
        val tr = refs0.map { ref -> ref.difficulty to timeOne(app, ref.setup, match, depth.code, cap,
            "$title, ${depth.label(cube)}, ${ref.difficulty.label}") }
        val hardTrial = tr.first { it.first == RefDifficulty.HARD }.second
        // The layer is written down only when no position hit the cap.
        if (tr.all { !it.second.capped }) {
            // A layer reads cube flag, match flag and depth code, then the milliseconds for each
            // position in refs order, e.g. "1,0,<code>=120/340/900".
            layers.add("${if (cube) 1 else 0},${if (match) 1 else 0},${depth.code}=" +
                tr.joinToString("/") { "%.0f".format(Locale.ROOT, it.second.ms) })
        }
        // Only the hard position decides; with a 2000 ms budget, a hard trial of 1800 ms that was
        // not capped fits, while 2100 ms or a capped one does not.
        val fits = !hardTrial.capped && hardTrial.ms <= budget.ms
        say(lines, "  ${depth.label(cube)} · " + tr.joinToString(" · ") {
            "${it.first.label} ${it.second}" } + (if (fits) " → fits" else " → over the budget"))
        // Pauses between rungs before the next cool() check.
        delay(1500L)
        fits
    } ?: return null
    val best = depths[idx].depth
    say(lines, "  → $title: ${best.label(cube)}")
    return best
}
