/*
 * Runs one timed search on a user-chosen position and depth, capped at two minutes, and pushes a
 * one-line summary to the front of a Compose list. The thread count and GPU use are read from the
 * engine afterwards. Failures become a list entry, and the running flag is always cleared.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import java.util.concurrent.CancellationException

/** Run one custom speed test, add the result, and release the busy flag. */
internal suspend fun runCustomSpeedTest(
    setup: PositionSetup,
    app: PlyGroundApp,
    depth: Depth,
    name: String,
    targetCube: Boolean,
    cores: Int,
    custom: SnapshotStateList<String>,
    customMatch: MutableState<Boolean>,
    customRunning: MutableState<Boolean>,
) {
    try {
        // Match play applies only when the toggle is on and the position has a positive match
        // length; a zero length runs as unlimited.
        val matchLength = customMatch.value && setup.matchLength > 0
        val timed =
            timeOne(app, setup, matchLength, depth.code, 120_000L, "custom, $name, ${depth.label(targetCube)}")
        val threads = if (app.engine.inGame) app.engine.gameThreads else cores
        val usesGpu =
            Depth.of(depth.code).search?.let { GameSearch.isTRoller(it) } == true &&
                app.engine.gpuState.startsWith("on")
        val line = "$name · ${depth.label(targetCube)} · " + "${if (matchLength) "match" else "unlimited"} · $timed · $threads threads · ${if (usesGpu) "GPU" else "processor"}"
        // Index 0 keeps the newest result at the top.
        custom.add(0, line)
        AppLog.i("Speed test, custom: $line (${PositionIds.toXgid(setup)})")
    } catch (cancel: CancellationException) {
        // Rethrown so cancellation propagates instead of being recorded as a failure.
        throw cancel
    } catch (t: Exception) {
        AppLog.error("Speed test, custom failed", t)
        custom.add(0, "$name: failed (${t.message})")
    } finally {
        customRunning.value = false
    }
}
