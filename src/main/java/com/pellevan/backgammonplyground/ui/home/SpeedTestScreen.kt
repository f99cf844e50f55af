/*
 * The engine speed test: a screen that times the analysis on this computer and recommends depths
 * for the analysis budget, plus a custom test of one position at one level. The screen holds its
 * state and hands it to SpeedTestContent, which draws only from its parameters. runSpeedTest times
 * four categories (unlimited games and matches, checker play and cube decisions): category() times
 * 1-ply on the hard reference position to pick a starting rung, then climbs the depth ladder,
 * timing every reference position at each rung; a rung fits when the hard position stays within
 * the budget. Only a run that finishes all four categories writes its recommendation and per-layer
 * timings into settings, which speedTestLine and estimateTime read back. The ladders pair each
 * Depth with a ratio that grows with ply and filter width; in match play, rollout rungs are added
 * after them. timeOne warms the engine, then times a single search while a sibling coroutine waits
 * for the cap and stops the search if it is still running.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.RefDifficulty
import com.pellevan.backgammonplyground.core.ReferencePosition
import com.pellevan.backgammonplyground.core.ReferencePositions
import com.pellevan.backgammonplyground.core.climbLadder
import com.pellevan.backgammonplyground.core.ladderStart
import com.pellevan.backgammonplyground.cpuName
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineFiles
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.SearchEngine
import com.pellevan.backgammonplyground.ui.components.CheckerDepthPicker
import com.pellevan.backgammonplyground.ui.components.CubeDepthPicker
import com.pellevan.backgammonplyground.ui.components.EqualChips
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ln
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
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
internal fun fmt(ms: Double): String =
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
        Rung(Depth(4, MoveFilter.WIDE, GameSearch.tRoller(g, cube = false)), if (gpu) r / 4 else r)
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
    // Cube rollouts use 3-ply WIDE with cube = true; on GPU, 1600.0 becomes 400.0.
    val rollouts = if (!match) emptyList() else GameSearch.T_GAMES.zip(listOf(300.0, 800.0, 1600.0)).map { (g, r) ->
        Rung(Depth(3, MoveFilter.WIDE, GameSearch.tRoller(g, cube = true)), if (gpu) r / 4 else r)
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
internal suspend fun timeOne(app: PlyGroundApp, p: PositionSetup, match: Boolean, code: Int, capMs: Long, what: String): Timed {
    val ctx = ctxOf(p, match)
    val d = p.dice
    // This warm-up evaluation runs before t0, so its cost is not part of the measured time.
    app.engine.run(EngineKind.PURETD) { it.evalCube(p, ctx, d) }
    val capped = Ref.BooleanRef()
    val t0 = System.nanoTime()
    // coroutineScope waits for every child, so the cap job must be cancelled once the timed run
    // returns; otherwise the scope would always last capMs.
    coroutineScope {
        val cap = launch { stopAfterCap(capMs, capped, app) }
        withContext(EngineLabel("Speed test: $what")) { runTimedSearch(app, d, p, ctx, code) }
        cap.cancel()
    }
    // Nanoseconds divided by 1e6 give milliseconds, so 1,500,000 ns becomes 1.5 ms.
    return Timed((System.nanoTime() - t0) / 1e6, capped.element)
}

/** No thermal reading is taken; always reports 0. */
private fun thermal(unused: Unit = Unit): Int = 0

/**
 * The speed test screen: holds the state of both runs and draws it through SpeedTestContent.
 * [autoStart] starts a full run once settings have loaded (the run the welcome screen asks for).
 */
@Composable
fun SpeedTestScreen(app: PlyGroundApp, autoStart: Boolean = false) {
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Output lines of the current run.
    val lines = remember { mutableStateListOf<String>() }
    val running = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    // Recommended depths from the last run.
    val rec = remember { mutableStateOf<List<Depth>?>(null) }
    val applied = remember { mutableStateOf(false) }
    val settings = app.settings.settings.collectAsState(initial = null)
    // While settings are still loading (null), the budget falls back to 1000.
    val budget = AnalysisBudget.of(settings.value?.analysisBudget ?: 1000)
    val cores = app.engine.cores

    // Custom section state.
    val custom = remember { mutableStateListOf<String>() }
    val pick = remember { mutableStateOf<ReferencePosition?>(ReferencePositions.all.first()) }
    val xgid = remember { mutableStateOf("") }
    val customMatch = remember { mutableStateOf(true) }
    val checkerDepth = remember { mutableStateOf(Depth(3, MoveFilter.FAST)) }
    val cubeDepth = remember { mutableStateOf(Depth(3, MoveFilter.FAST)) }
    val customRunning = remember { mutableStateOf(false) }

    // A typed XGID that fails to parse yields no position.
    val typed: PositionSetup? = xgid.value.trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { PositionIds.parseXgid(it) }.getOrNull()
    }
    // Any non-blank text in the XGID field wins over the picked reference position, so text that
    // fails to parse gives a null target rather than the pick.
    val target = if (xgid.value.isNotBlank()) typed else pick.value?.setup
    // A position without dice is a cube decision.
    val targetCube = target?.dice == null

    // Start a run automatically when requested.
    LaunchedEffect(autoStart, settings.value != null) {
        // Every run writes its first line at once, so the empty check lets auto-start fire at
        // most once. Keying on settings != null re-checks once settings arrive.
        if (autoStart && settings.value != null && !running.value && lines.isEmpty()) {
            runSpeedTest(lines, scope, running, applied, rec, app, cores, budget, settings, job)
        }
    }

    Scaffold { padding ->
        SpeedTestContent(
            budget, scope, app, lines, typed, targetCube, target, cores, custom, settings, clipboard,
            running, job, customRunning, applied, rec, pick, xgid, customMatch, cubeDepth, checkerDepth,
            padding,
        )
    }
}

/** Estimated time range (ms) for a depth, or null if nothing was recorded for this mode or it can't be deduced.
 *  Exact if this depth was measured for the same cube/match mode; otherwise inferred from the measured depth
 *  whose ladder ratio is nearest, scaled by the ratio between the two. Records are "cube,match,code=t/t/t". */
fun estimateTime(s: Settings, depth: Depth, cube: Boolean, match: Boolean): Estimate? {
    if (s.speedTestTimes.isBlank()) return null
    // The trailing comma keeps the prefix aligned to whole fields, so the depth code starts right
    // after it.
    val key = "${if (cube) 1 else 0},${if (match) 1 else 0},"
    // One pass: parse every matching "cube,match,code=t/t" entry into (code, times).
    val parsed: List<Pair<Int, List<Double>>> = s.speedTestTimes.split(';').mapNotNull { e ->
        if (!e.startsWith(key)) return@mapNotNull null
        val kv = e.removePrefix(key).split('=')
        if (kv.size != 2) return@mapNotNull null
        // A non-integer code drops the entry; unparseable times are skipped, and an entry left
        // with no times is filtered out next.
        kv[0].toIntOrNull()?.let { code -> code to kv[1].split('/').mapNotNull { it.toDoubleOrNull() } }
    }.filter { it.second.isNotEmpty() }
    if (parsed.isEmpty()) return null
    // A measured depth returns its own min and max, flagged as not inferred.
    parsed.firstOrNull { it.first == depth.code }
        ?.let { e -> return Estimate(e.second.min(), e.second.max(), false) }
    // Not measured: scale the measured depth whose ladder ratio is closest to this one's.
    val full = if (cube) cubeLadder(match, s.gpuGames) else checkerLadder(match, s.gpuGames)
    val ladder = full + full.offered(slow = false)
    val mine = estimateTimeRatio(ladder, depth.code) ?: return null
    // Nearness is the absolute log of the ratio, so a depth twice as slow and one twice as fast
    // tie.
    val nearest = parsed.filter { estimateTimeRatio(ladder, it.first) != null }
        .minByOrNull { abs(ln(estimateTimeRatio(ladder, it.first)!! / mine)) } ?: return null
    // Example: mine 4, nearest ratio 2 gives k 2, so measured 10/30 ms becomes 20/60.
    val k = mine / estimateTimeRatio(ladder, nearest.first)!!
    return Estimate(nearest.second.min() * k, nearest.second.max() * k, true)
}

/** Formats a time in milliseconds for display. */
fun formatMs(ms: Double): String = fmt(ms)

/** Time one depth over the mode's reference positions; return the summary line and record the times
 *  unless a position hit the time cap. */
suspend fun timeDepth(app: PlyGroundApp, depth: Depth, cube: Boolean, match: Boolean): String {
    val what = (if (match) "match" else "unlimited") + " " + (if (cube) "cube" else "checker") + " " + depth.label(cube)
    val times = ReferencePositions.of(cube).map { r ->
        r.difficulty to timeOne(app, r.setup, match, depth.code, 60_000, "$what, ${r.difficulty.label}")
    }
    val out = "Speed test, one level: $what · " + times.joinToString(" · ") { "${it.first.label}=${fmt(it.second.ms)}${if (it.second.capped) " (cap)" else ""}" }
    AppLog.i(out)
    // A capped position invalidates the whole set, so nothing is stored, but the summary is still
    // logged and returned.
    if (times.none { it.second.capped }) { // record only if no position hit the cap (capped times are invalid)
        // Including "=" keeps depth code 1 from matching and removing a code 12 record.
        val key = "${if (cube) 1 else 0},${if (match) 1 else 0},${depth.code}="
        val entry = key + times.joinToString("/") { it.timeDepthValue() }
        // Replace any earlier record for this mode and depth.
        app.settings.update { s -> s.withSpeedTestTime(key, entry) }
    }
    return out
}

internal fun runSpeedTest(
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
            if (thermal() >= WARM_LIMIT) {
                say(lines, "The computer is warm (thermal status ${thermal()}): " +
                    "let it cool and run the test again.")
                return@launch
            }

            // Every single timing stops at three times the budget, e.g. a 2000 ms budget gives a
            // 6000 ms cap, and such a trial is marked capped.
            val cap = 3L * budget.ms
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
                speedTestAt = System.currentTimeMillis(),
                speedTestResult = "$money; in matches $matchLine",
                speedTestTimes = layers.joinToString(";"),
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
    val depths = (if (cube) cubeLadder(match, gpu) else checkerLadder(match, gpu)).offered(s.slowModes)
    // The floor of 0.5 ms keeps a near-instant 1-ply timing from giving ladderStart a zero base.
    val baseMs = timeOne(app, hard.setup, match, Depth(1).code, cap,
        "$title, 1-ply").ms.coerceAtLeast(0.5)
    val entry = ladderStart(baseMs, depths.map { it.ratio }, budget.ms)
    say(lines, "$title: 1-ply " + fmt(baseMs) + " on the hard position, " +
        "starting at ${depths[entry].depth.label(cube)}")

    // The lambda judges rung k: true if it fits, false if over, null to abort. climbLadder gives
    // back the chosen index or null, and null makes this function return null.
    val idx = climbLadder(depths.size, entry) { k ->
        if (!cool(lines)) {
            say(lines, "Stopped: the computer stays warm. The results so far are above.")
            return@climbLadder null
        }
        val depth = depths[k].depth
        val tr = refs.map { ref -> ref.difficulty to timeOne(app, ref.setup, match, depth.code, cap,
            "$title, ${depth.label(cube)}, ${ref.difficulty.label}") }
        val hardTrial = tr.first { it.first == RefDifficulty.HARD }.second
        // The layer is written down only when no position hit the cap.
        if (tr.all { !it.second.capped }) {
            // A layer reads cube flag, match flag and depth code, then the milliseconds for each
            // position in refs order, e.g. "1,0,<code>=120/340/900".
            layers.add("${if (cube) 1 else 0},${if (match) 1 else 0},${depth.code}=" +
                tr.joinToString("/") { it.timeDepthValue() })
        }
        // Only the hard position decides; with a 2000 ms budget, a hard trial of 1800 ms that was
        // not capped fits, while 2100 ms or a capped one does not.
        val fits = !hardTrial.capped && hardTrial.ms <= budget.ms
        say(lines, "  ${depth.label(cube)} · " + tr.joinToString(" · ") { it.timeDepthLabel() } +
            (if (fits) " → fits" else " → over the budget"))
        // Pauses between rungs before the next cool() check.
        delay(1500L)
        fits
    } ?: return null
    val best = depths[idx].depth
    say(lines, "  → $title: ${best.label(cube)}")
    return best
}

// State accessors, small callbacks and composable labels for the speed test screen,
// plus the timing helpers.
private fun getPick(pick: MutableState<ReferencePosition?>): ReferencePosition? = pick.value

private fun setPick(pick: MutableState<ReferencePosition?>, v: ReferencePosition?) { pick.value = v }

private fun getXgid(xgid: MutableState<String>): String = xgid.value

private fun setXgid(xgid: MutableState<String>, v: String) { xgid.value = v }

fun isCustomMatch(customMatch: MutableState<Boolean>): Boolean = customMatch.value

private fun setCustomMatch(customMatch: MutableState<Boolean>, v: Boolean) { customMatch.value = v }

private fun getCheckerDepth(checkerDepth: MutableState<Depth>): Depth = checkerDepth.value

private fun setCheckerDepth(checkerDepth: MutableState<Depth>, v: Depth) { checkerDepth.value = v }

private fun getCubeDepth(cubeDepth: MutableState<Depth>): Depth = cubeDepth.value

private fun setCubeDepth(cubeDepth: MutableState<Depth>, v: Depth) { cubeDepth.value = v }

private fun isCustomRunning(customRunning: MutableState<Boolean>): Boolean = customRunning.value

fun setCustomRunning(customRunning: MutableState<Boolean>, v: Boolean) { customRunning.value = v }

private fun isRunning(running: MutableState<Boolean>): Boolean = running.value

private fun isApplied(applied: MutableState<Boolean>): Boolean = applied.value

private fun setApplied(applied: MutableState<Boolean>, v: Boolean) { applied.value = v }

/**
 * Returns the ratio of the first rung whose depth code equals depthCode, so if codes repeat the
 * earliest rung wins. Returns null for an empty ladder or when no rung matches.
 */
private fun estimateTimeRatio(ladder: List<Rung>, depthCode: Int): Double? =
    ladder.firstOrNull { it.depth.code == depthCode }?.ratio

/** The warm-up before a timing: ranks the moves of the position, then takes the cube decision at depth 1. */
private fun SearchEngine.evalCube(setup: PositionSetup, ctx: CubeContext, d: Dice?): CubeEval {
    // Ranks two moves when dice are given and d1 is 1, otherwise one. For example, d = null gives
    // 1.
    val moves = if (d != null && d.d1 == 1) 2 else 1
    // The ranking result is not kept; only the cube evaluation from the next call is returned.
    rankMoves(setup.board, ctx, moves, 3, 0, null)
    return cubeDecision(setup.board, ctx, Depth(1).code)
}

fun titleOf(b: AnalysisBudget) = b.title

/**
 * Returns at once; the budget test runs later as a coroutine in scope.
 */
fun launchBudget(scope: CoroutineScope, app: PlyGroundApp, b: AnalysisBudget) {
    scope.launch { applySearchBudget(app, b) }
}

@Composable
fun RowScope.speedTestButtonText(running: MutableState<Boolean>) {
    Text(if (isRunning(running)) "Running…" else "Run speed test")
}

/**
 * Sets applied before launching, so the label reads "Applied" while the test is still running.
 * Nothing here sets it back to false.
 */
fun applyRecommendation(scope: CoroutineScope, applied: MutableState<Boolean>, app: PlyGroundApp, r: List<Depth>): Job {
    setApplied(applied, true)
    return scope.launch { recommendedSpeedTest(app, r) }
}

/**
 * Apply a recommended level set to settings, in runSpeedTest's order: unlimited checker play and
 * cube decisions, then match checker play and cube decisions.
 */
internal suspend fun recommendedSpeedTest(app: PlyGroundApp, rec: List<Depth>) {
    app.settings.update {
        // Needs at least four entries or indexing throws; the move filter changes only when entry
        // 0 searches deeper than one ply.
        it.copy(
            checkerPlies = rec[0].plies,
            moveFilter = if (rec[0].plies > 1) rec[0].filter else it.moveFilter,
            cubePlies = rec[1].plies,
            cubeFast = rec[1].filter == MoveFilter.FAST,
            matchChecker = rec[2].code,
            matchCube = rec[3].code,
        )
    }
    AppLog.i("Speed test recommendation applied")
}

@Composable
fun RowScope.applyButtonText(applied: MutableState<Boolean>) {
    Text(if (isApplied(applied)) "Applied" else "Use the recommendation")
}

/**
 * Gives a dash when there is no position or it has no difficulty.
 */
fun difficultyLabel(p: ReferencePosition?) = p?.difficulty?.label ?: "–"

/**
 * A null pick leaves both states unchanged. Picking clears the XGID text, so the pick becomes the
 * active source in summaryText and startTest.
 */
fun pickReference(pick: MutableState<ReferencePosition?>, xgid: MutableState<String>, p: ReferencePosition?) {
    if (p != null) {
        setPick(pick, p); setXgid(xgid, "")
    }
}

fun setXgidText(xgid: MutableState<String>, v: String) { setXgid(xgid, v) }

@Composable
fun summaryText(typed: PositionSetup?, targetCube: Boolean, xgid: MutableState<String>, pick: MutableState<ReferencePosition?>) {
    // Checks run in order: typed text that did not parse comes first. Blank text falls back to the
    // pick. Only valid typed text reaches the cube or checker branch.
    val msg = when {
        getXgid(xgid).isNotBlank() && typed == null -> "Not a valid XGID"
        getXgid(xgid).isBlank() -> "Chosen: ${getPick(pick)?.title}"
        targetCube -> "A cube decision"
        else -> "A checker play"
    }
    Text(msg)
}

/**
 * True means the match settings of the position are kept.
 */
fun matchLabel(it: Boolean) = if (it) "As in its match" else "Unlimited game"

fun setCustomMatchUnit(customMatch: MutableState<Boolean>, it: Boolean) { setCustomMatch(customMatch, it) }

fun setCubeDepthUnit(cubeDepth: MutableState<Depth>, it: Depth) { setCubeDepth(cubeDepth, it) }

fun setCheckerDepthUnit(checkerDepth: MutableState<Depth>, it: Depth) { setCheckerDepth(checkerDepth, it) }

fun startTest(
    target: PositionSetup?, targetCube: Boolean, scope: CoroutineScope, cubeDepth: MutableState<Depth>,
    checkerDepth: MutableState<Depth>, xgid: MutableState<String>, pick: MutableState<ReferencePosition?>,
    customRunning: MutableState<Boolean>, app: PlyGroundApp, cores: Int, custom: SnapshotStateList<String>,
    customMatch: MutableState<Boolean>,
) {
    // A null target returns before anything changes, so the running flag stays unset.
    val t = target ?: return
    // Cube tests use the cube depth; checker tests use the checker depth.
    val d = if (targetCube) getCubeDepth(cubeDepth) else getCheckerDepth(checkerDepth)
    // Typed XGID text takes priority over the pick for the name. "?" is used when neither source
    // gives one.
    val nm = when {
        getXgid(xgid).isNotBlank() -> "XGID"
        else -> getPick(pick)?.title ?: "?"
    }
    // Set before the launch so the button reads "Running…" at once. customRunning is also passed
    // to runCustomSpeedTest, which clears it when the run ends.
    setCustomRunning(customRunning, true)
    scope.launch {
        runCustomSpeedTest(t, app, d, nm, targetCube, cores, custom, customMatch, customRunning)
    }
}

@Composable
fun RowScope.customRunButtonText(customRunning: MutableState<Boolean>) {
    Text(if (isCustomRunning(customRunning)) "Running…" else "Run")
}

/**
 * Draws only from its parameters. The error mark compares typed against the XGID text, a custom
 * run can start only while target is non-null, and targetCube chooses which depth picker shows.
 */
@Composable
private fun SpeedTestContent(
    budget: AnalysisBudget,
    scope: kotlinx.coroutines.CoroutineScope,
    app: PlyGroundApp,
    lines: SnapshotStateList<String>,
    typed: PositionSetup?,
    targetCube: Boolean,
    target: PositionSetup?,
    cores: Int,
    custom: SnapshotStateList<String>,
    settings: State<Settings?>,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    running: MutableState<Boolean>,
    job: MutableState<Job?>,
    customRunning: MutableState<Boolean>,
    applied: MutableState<Boolean>,
    rec: MutableState<List<Depth>?>,
    pick: MutableState<ReferencePosition?>,
    xgid: MutableState<String>,
    customMatch: MutableState<Boolean>,
    cubeDepth: MutableState<Depth>,
    checkerDepth: MutableState<Depth>,
    padding: PaddingValues,
) {
    // The outer padding comes before the scroll and the 16.dp padding after it, so the inset stays
    // fixed while the inner padding scrolls with the content.
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Times the analysis on this computer, as an analysis runs (all cores, the GPU for T-Roller when it is on), on an easy, an average and a hard reference position, and recommends the strongest level whose time on the hard one fits your budget. It starts near the budget and steps one level at a time, so it takes a minute or two; it pauses while the computer is warm.")

        Text("Budget", style = MaterialTheme.typography.bodySmall)
        // The chip shows the budget passed in, and a tap hands the new value to launchBudget with
        // the scope and app rather than setting it here.
        EqualChips(AnalysisBudget.entries, budget, ::titleOf, { launchBudget(scope, app, it) })

        // While running, a button to cancel; copy the report once it is done.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Cancel first stops the engine's search and then cancels the job; when job holds
            // null, only stopSearch runs.
            if (isRunning(running)) OutlinedButton(onClick = { app.engine.stopSearch(); job.value?.cancel() }) { Text("Cancel") }
            Button(
                onClick = { runSpeedTest(lines, scope, running, applied, rec, app, cores, budget, settings, job) },
                enabled = !isRunning(running) && !isCustomRunning(customRunning),
            ) { speedTestButtonText(running) }
            // Copy is enabled when either list has lines and the full test is not running; a
            // running custom test does not disable it.
            OutlinedButton(
                onClick = { clipboard.setText(AnnotatedString((lines + custom).joinToString("\n"))) },
                enabled = (lines.isNotEmpty() || custom.isNotEmpty()) && !isRunning(running),
            ) { Text("Copy") }
        }
        if (isRunning(running)) {
            androidx.compose.material3.LinearProgressIndicator(Modifier.padding(vertical = 4.dp).fillMaxWidth())
        }
        // lines is a snapshot list, so each line appended during a run recomposes this list of
        // texts.
        lines.forEach { line ->
            Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }
        // The apply button appears only when rec holds a recommendation and no full test is
        // running; once applied it stays disabled, with its label from applyButtonText.
        rec.value?.takeIf { !isRunning(running) }?.let { recommendation ->
            Button(
                onClick = { applyRecommendation(scope, applied, app, recommendation) },
                enabled = !isApplied(applied),
            ) { applyButtonText(applied) }
        }

        // Custom test: pick a reference position or paste an XGID, and time it as an analysis runs.
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Custom test", style = MaterialTheme.typography.titleSmall)
        Text(
            "One position at one level, timed as an analysis runs. Pick a reference position or paste an XGID.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Reference positions split by kind; the picked one shows only while no XGID is typed.
        Text("Checker play", style = MaterialTheme.typography.bodySmall)
        // The list starts with null so that a "none" chip exists. A cube position that is picked
        // fails takeUnless here, so this row selects "none" while the cube row selects that
        // position. Typing any XGID text makes both rows select "none".
        EqualChips(listOf(null) + ReferencePositions.of(false), getPick(pick).takeIf { getXgid(xgid).isBlank() }?.takeUnless { it.cube }, ::difficultyLabel, { pickReference(pick, xgid, it) })
        Text("Cube decision", style = MaterialTheme.typography.bodySmall)
        // The cube row has the same visibility rule with the cube test reversed.
        EqualChips(listOf(null) + ReferencePositions.of(true), getPick(pick).takeIf { getXgid(xgid).isBlank() }?.takeIf { it.cube }, ::difficultyLabel, { pickReference(pick, xgid, it) })

        // The position, pasted as an XGID; marked as an error while it does not parse.
        OutlinedTextField(
            value = getXgid(xgid),
            onValueChange = { setXgid(xgid, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("XGID position") },
            isError = getXgid(xgid).isNotBlank() && typed == null,
            supportingText = { summaryText(typed, targetCube, xgid, pick) },
            singleLine = true,
        )

        // Match or money, and the level for the kind of decision.
        EqualChips(listOf(true, false), isCustomMatch(customMatch), { if (it) "Match" else "Money" }, { setCustomMatch(customMatch, it) })
        // Only one depth picker shows, chosen by targetCube, and each receives the match flag
        // along with its own depth state.
        if (targetCube) {
            CubeDepthPicker(getCubeDepth(cubeDepth), isCustomMatch(customMatch)) { setCubeDepth(cubeDepth, it) }
        } else {
            CheckerDepthPicker(getCheckerDepth(checkerDepth), isCustomMatch(customMatch)) { setCheckerDepth(checkerDepth, it) }
        }

        // Both depth states, the XGID, the pick and the match flag all go to startTest, and
        // its results collect in custom instead of lines.
        Button(
            onClick = {
                startTest(target, targetCube, scope, cubeDepth, checkerDepth, xgid, pick, customRunning, app, cores, custom, customMatch)
            },
            enabled = target != null && !isRunning(running) && !isCustomRunning(customRunning),
        ) { customRunButtonText(customRunning) }
        // The custom run has its own progress bar, shown only while customRunning reports true.
        if (isCustomRunning(customRunning)) {
            androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        custom.forEach { line -> Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
}

// Helpers that format the measured times per difficulty and store a new
// entry in the saved speed test times.

private fun Pair<RefDifficulty, Timed>.timeDepthLabel() =
    "${first.label} $second"

/**
 * Locale.ROOT keeps the output free of locale digits or grouping; 12.6 ms becomes "13".
 */
private fun Pair<RefDifficulty, Timed>.timeDepthValue() =
    "%.0f".format(Locale.ROOT, second.ms)

// Drops blank entries and those starting with key, then appends entry at the end.
private fun Settings.withSpeedTestTime(key: String, entry: String): Settings {
    // An empty string splits into one blank item, which is dropped.
    val kept = speedTestTimes.split(';').filter { it.isNotBlank() && !it.startsWith(key) }
    // "a=1;b=2" with key "a" and entry "a=3" gives "b=2;a=3".
    return copy(speedTestTimes = (kept + entry).joinToString(";"))
}

private const val WARM_LIMIT = 2           // thermal status that counts as "warm"
private const val COOL_ATTEMPTS = 45      // ~ 90 seconds of pausing to cool off

/** Adds a line to the on-screen log and mirrors it to the app log. */
private fun say(lines: SnapshotStateList<String>, l: String) {
    lines.add(l)
    AppLog.i("Speed test: $l")
}

/** Waits, checking every two seconds, until the thermal status drops below warm.
 * Returns false if it is still warm after all attempts. */
private suspend fun cool(lines: SnapshotStateList<String>): Boolean {
    // This fast path returns true without logging anything. A status equal to WARM_LIMIT already
    // counts as warm.
    if (thermal() < WARM_LIMIT) return true
    // thermal() is read again here, so the logged value may differ from the one just tested.
    say(lines, "The computer is warm (thermal status ${thermal()}): pausing until it cools\u2026")
    // Each attempt sleeps two seconds and then checks again, so the wait is at most 45 × 2 s
    // before giving up.
    repeat(COOL_ATTEMPTS) {
        delay(2000L)
        if (thermal() < WARM_LIMIT) {
            say(lines, "Cooled down: going on.")
            return true
        }
    }
    // Still warm after the last check. No message is logged here, so the caller must report the
    // failure.
    return false
}
