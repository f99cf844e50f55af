/*
 * Lays out a scrollable screen with two timing tools. The first is a full speed test that can
 * recommend and apply a level for the chosen budget; the second is a custom test that times one
 * picked or pasted position at one chosen level. All state arrives as hoisted MutableState values
 * and snapshot lists, and reads and writes go through small helpers such as isRunning or setXgid,
 * so the composable keeps no state of its own. The two runs exclude each other, because each start
 * button is disabled while either run is in progress. Results show as monospace lines, and Copy
 * joins both result lists into one clipboard text.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.PositionSetup
import com.pellevan.backgammonplyground.core.ReferencePosition
import com.pellevan.backgammonplyground.core.ReferencePositions
import com.pellevan.backgammonplyground.ui.components.CheckerDepthPicker
import com.pellevan.backgammonplyground.ui.components.CubeDepthPicker
import com.pellevan.backgammonplyground.ui.components.EqualChips
import kotlinx.coroutines.Job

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
    settings: State<PlyGroundSettings>,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    running: MutableState<Boolean>,
    job: MutableState<Job?>,
    customRunning: MutableState<Boolean>,
    applied: MutableState<Boolean>,
    rec: MutableState<List<String>?>,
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
        // The chip shows the budget passed in, and a tap hands the new value to changeBudget with
        // the scope and app rather than setting it here.
        EqualChips(AnalysisBudget.entries, budget, { it.label }, { changeBudget(scope, app, it) })

        // While running, a button to cancel; copy the report once it is done.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Cancel first stops the engine's search and then cancels the job; when job holds
            // null, only stopSearch runs.
            if (isRunning(running)) OutlinedButton(onClick = { app.engine.stopSearch(); job.value?.cancel() }) { Text("Cancel") }
            Button(
                onClick = { runSpeedTest(lines, scope, running, applied, rec, app, cores, budget, settings, job) },
                enabled = !isRunning(running) && !isCustomRunning(customRunning),
            ) { Text(runButtonLabel(running)) }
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
        // The apply button appears only when recommendations returns a value and no full test is
        // running; once applied it stays disabled, with its label from applyButtonLabel.
        recommendations(rec)?.takeIf { !isRunning(running) }?.let { recommendation ->
            Button(
                onClick = { applyRecommendation(scope, applied, app, recommendation) },
                enabled = !isApplied(applied),
            ) { Text(applyButtonLabel(applied)) }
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
        EqualChips(listOf(null) + ReferencePositions.of(false), pickedPosition(pick).takeIf { xgidText(xgid).isBlank() }?.takeUnless { it.cube }, { it?.name ?: "none" }, { pickPositionAndClearXgid(pick, xgid, it) })
        Text("Cube decision", style = MaterialTheme.typography.bodySmall)
        // The cube row has the same visibility rule with the cube test reversed, but its taps go
        // to pickCubePosition instead of pickPositionAndClearXgid.
        EqualChips(listOf(null) + ReferencePositions.of(true), pickedPosition(pick).takeIf { xgidText(xgid).isBlank() }?.takeIf { it.cube }, { it?.name ?: "none" }, { pickCubePosition(pick, xgid, it) })

        // The position, pasted as an XGID; marked as an error while it does not parse.
        OutlinedTextField(
            value = xgidText(xgid),
            onValueChange = { setXgid(xgid, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("XGID position") },
            isError = xgidText(xgid).isNotBlank() && typed == null,
            supportingText = { xgidSupportingText(typed, targetCube, xgid, pick) },
            singleLine = true,
        )

        // Match or money, and the level for the kind of decision.
        EqualChips(listOf(true, false), isCustomMatch(customMatch), { if (it) "Match" else "Money" }, { setCustomMatch(customMatch, it) })
        // Only one depth picker shows, chosen by targetCube, and each receives the match flag
        // along with its own depth state.
        if (targetCube) {
            CubeDepthPicker(cubeDepth(cubeDepth), isCustomMatch(customMatch)) { setCubeDepth(cubeDepth, it) }
        } else {
            CheckerDepthPicker(checkerDepth(checkerDepth), isCustomMatch(customMatch)) { setCheckerDepth(checkerDepth, it) }
        }

        // Both depth states, the XGID, the pick and the match flag all go to runCustomTest, and
        // its results collect in custom instead of lines.
        Button(
            onClick = {
                runCustomTest(target, targetCube, scope, cubeDepth, checkerDepth, xgid, pick, customRunning, app, cores, custom, customMatch)
            },
            enabled = target != null && !isRunning(running) && !isCustomRunning(customRunning),
        ) { Text(customRunButtonLabel(customRunning)) }
        // The custom run has its own progress bar, shown only while customRunning reports true.
        if (isCustomRunning(customRunning)) {
            androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        custom.forEach { line -> Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
}
