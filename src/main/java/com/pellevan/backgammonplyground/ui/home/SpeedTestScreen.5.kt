/*
 * Thin wrappers around Compose MutableState reads and writes for a speed test screen, plus the
 * labels, summary text and click handlers that go with them. Handlers change state first and then
 * start the test as a coroutine in the given scope, so the screen's labels change right away while
 * the work runs. Typed XGID text and a picked reference position are two rival sources of the
 * target, and the order of checks decides which one wins.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.ReferencePosition
import com.pellevan.backgammonplyground.engine.SearchEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Returns the ratio of the first rung whose depth code equals depthCode, so if codes repeat the
 * earliest rung wins. Returns null for an empty ladder or when no rung matches.
 */
private fun estimateTimeRatio(ladder: List<Rung>, depthCode: Int): Double? =
    ladder.firstOrNull { it.depth.code == depthCode }?.ratio

/** Ranks the moves of the position, then takes the cube decision at depth 1. */
private fun SearchEngine.timeOne(setup: PositionSetup, ctx: CubeContext, d: Dice?): CubeEval {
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
    scope.launch { budgetSpeedTest(app, b) }
}

@Composable
fun RowScope.speedTestButtonText(running: MutableState<Boolean>) {
    Text(if (isRunning(running)) "Running…" else "Run speed test")
}

/**
 * Sets applied before launching, so the label reads "Applied" while the test is still running.
 * Nothing here sets it back to false.
 */
fun applyRecommendation(scope: CoroutineScope, applied: MutableState<Boolean>, app: PlyGroundApp, r: List<Rung>) {
    setApplied(applied, true)
    scope.launch { recommendedSpeedTest(app, r) }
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
    customRunning: MutableState<Boolean>, app: PlyGroundApp, cores: Int, custom: SnapshotStateList<Rung>,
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
    // to customSpeedTest; nothing here sets it back to false.
    setCustomRunning(customRunning, true)
    scope.launch {
        customSpeedTest(t, app, d, nm, targetCube, cores, custom, customMatch, customRunning)
    }
}

@Composable
fun RowScope.customRunButtonText(customRunning: MutableState<Boolean>) {
    Text(if (isCustomRunning(customRunning)) "Running…" else "Run")
}
