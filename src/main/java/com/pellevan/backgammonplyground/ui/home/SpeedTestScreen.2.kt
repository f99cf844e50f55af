/*
 * Renders a screen that times the analysis engine and recommends checker-play depths for the
 * default model, streaming the findings as text lines. A run launched on the remembered coroutine
 * scope appends to the shared lines list, stores the recommended depths, and saves the timings and
 * recommendation log to settings with the core count. The run button and an optional auto-start
 * both go through run, and the running flag keeps a second run from starting.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.ReferencePosition
import com.pellevan.backgammonplyground.core.ReferencePositions
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun SpeedTestScreen(app: PlyGroundApp, autoStart: Boolean = false) {
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Output lines of the current run.
    val lines = remember { mutableStateListOf<String>() }
    var running by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<Job?>(null) }
    // Recommended depths from the last run.
    var rec by remember { mutableStateOf<List<Depth>?>(null) }
    var applied by remember { mutableStateOf(false) }
    val settings by app.settings.settings.collectAsState(initial = null)
    // While settings are still loading (null), the budget falls back to 1000.
    val budget = AnalysisBudget.of(settings?.analysisBudget ?: 1000)
    val cores = app.engine.cores

    // Custom section state.
    val custom = remember { mutableStateListOf<ReferencePosition>() }
    var pick by remember { mutableStateOf<ReferencePosition?>(ReferencePositions.all.first()) }
    var xgid by remember { mutableStateOf("") }
    var customMatch by remember { mutableStateOf(true) }
    var checkerDepth by remember { mutableStateOf(Depth(3, MoveFilter.FAST)) }
    var cubeDepth by remember { mutableStateOf(Depth(3, MoveFilter.FAST)) }
    var customRunning by remember { mutableStateOf(false) }

    // A typed XGID that fails to parse yields no position.
    val typed: PositionSetup? = xgid.trim().takeIf { it.isNotEmpty() }?.let {
        runCatching { PositionIds.parseXgid(it) }.getOrNull()
    }
    // Any non-blank text in the XGID field wins over the picked reference position, so text that
    // fails to parse gives a null target rather than the pick.
    val target = if (xgid.isNotBlank()) typed else pick?.setup
    // A position without dice is a cube decision.
    val targetCube = target?.dice == null

    // The running flag is set before the launch so the button disables at once. The settings!!
    // calls rely on both callers starting a run only after settings have loaded. Lines are never
    // cleared, so a repeat run appends below the earlier output.
    fun run() {
        running = true
        job = scope.launch {
            lines += "Testing performance…"
            try {
                val results = app.engine.timeAnalysis(settings!!.defaultModelId, budget)
                for (r in results) lines += r.render(cores)
                val recRes = app.engine.recommendCheckerDepth(settings!!.defaultModelId)
                rec = recRes.depths
                // The saved list is the timing results followed by the recommendation log.
                // Resetting applied marks the fresh recommendation as not yet applied.
                app.settings.setSpeedTest(results + recRes.log, cores)
                lines += ""
                // The rendered log can span several lines, so it is split and each part becomes
                // its own Text row.
                lines += recRes.log.render(cores).lines()
                lines += ""
                lines += "Saved on this device."
                applied = false
            } catch (e: Exception) {
                lines += "Speed test failed: ${e.message}"
            }
            // This sits outside the try, so running is cleared whether the run succeeded or
            // failed.
            running = false
        }
    }

    // Start a run automatically when requested.
    LaunchedEffect(autoStart, settings != null) {
        // Every run appends "Testing performance…" first, so the empty check lets auto-start fire
        // at most once. Keying on settings != null re-checks once settings arrive.
        if (autoStart && settings != null && !running && lines.isEmpty()) {
            run()
        }
    }

    Scaffold { padding ->
        Column(Modifier.padding(padding)) {
            Button(onClick = { run() }, enabled = settings != null && !running) {
                Text("Run speed test")
            }
            for (line in lines) Text(line)
        }
    }
}
