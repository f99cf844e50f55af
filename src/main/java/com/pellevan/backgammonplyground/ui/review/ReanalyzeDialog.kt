/*
 * Shows a dialog where the user picks the engine and the checker and cube analysis levels for a
 * new analysis, and may also pick the scope and whether the computer's decisions are analysed. All
 * the choices live in one ReanalyzeRequest state value, seeded from Settings and the parameters.
 * Each control replaces that value with a copy that changes one field. Confirming hands the
 * current request to onStart, while Cancel or a dismiss request calls onDismiss.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.components.AnalysisLevelPicker
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll

@Composable
fun ReanalyzeDialog(
    settings: Settings,
    gameNumber: Int?,
    onDismiss: () -> Unit,
    cpuDefault: Boolean = settings.cpuAnalysis,
    title: String = "Analyze again",
    confirm: String = "Analyze",
    note: String? = null,
    match: Boolean = false,
    /** Starts with the whole-match scope selected. */
    wholeMatch: Boolean = false,
    onStart: (ReanalyzeRequest) -> Unit,
) {
    // Remembered without keys, so the request is built once, when the dialog enters composition,
    // from settings, match, wholeMatch and cpuDefault. Later changes to those arguments do not
    // reset the user's choices. The checker and cube depths come from settings, chosen for match
    // or non-match play by the match flag.
    var req by remember {
        mutableStateOf(
            ReanalyzeRequest(
                settings.analysisEngine,
                settings.checkerDepth(match),
                settings.cubeDepth(match),
                wholeMatch,
                cpuDefault,
            )
        )
    }
    // Fixed at true, so the picker always lays out its levels inline, the bottom block is always
    // passed, and the spacer below is always 4 dp.
    val isLandscape = true
    // usePlatformDefaultWidth = false lets the modifier set the width: 94% of the available width,
    // capped at 760 dp. Confirm passes the current req to onStart without calling onDismiss, so
    // closing the dialog after confirming is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(modifier = Modifier.desktopVerticalScroll()) {
                Text(
                    title,
                    modifier = Modifier.padding(bottom = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Engine changes and level changes write back into req separately, and onChange
                // sets checker and cube together from a single callback.
                AnalysisLevelPicker(
                    engine = req.engine,
                    onEngine = { req = req.copy(engine = it) },
                    checker = req.checker,
                    cube = req.cube,
                    onChange = { c, cb -> req = req.copy(checker = c, cube = cb) },
                    match = match,
                    landscape = isLandscape,
                    extra = if (isLandscape) {
                        {
                            // Scope and computer-decision options only when there is a choice of scope
                            if (gameNumber != null || wholeMatch) {
                                Spacer(Modifier.height(if (isLandscape) 4.dp else 10.dp))
                                // The scope row needs a game number. With wholeMatch true and
                                // gameNumber null, the switch and the replacement note still show,
                                // but the scope stays whole match with no way to change it.
                                if (gameNumber != null) {
                                    SingleChoiceSegmentedButtonRow(
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        // Index 0 pairs false with a label such as "Game 3", and
                                        // index 1 pairs true with "Whole match". itemShape(index,
                                        // 2) shapes them as the two ends of one row, and each
                                        // button is selected when its flag equals req.wholeMatch.
                                        listOf(
                                            false to "Game $gameNumber",
                                            true to "Whole match",
                                        )
                                            .forEachIndexed { index, (whole, label) ->
                                                SegmentedButton(
                                                    selected = req.wholeMatch == whole,
                                                    onClick = { req = req.copy(wholeMatch = whole) },
                                                    shape = SegmentedButtonDefaults.itemShape(index, 2),
                                                    label = { Text(label, maxLines = 1) },
                                                )
                                            }
                                    }
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 4.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // weight(1f) gives the label all the remaining width, which
                                    // pushes the switch to the right end of the row.
                                    Text(
                                        "The computer's decisions too",
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // Edits req.cpu, which starts from cpuDefault, and cpuDefault
                                    // defaults to settings.cpuAnalysis.
                                    Switch(
                                        checked = req.cpu,
                                        onCheckedChange = { req = req.copy(cpu = it) }
                                    )
                                }
                                Text(
                                    "The new analysis replaces the old one, in the review and in your statistics.",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    } else null,
                )
                // The note sits below the picker, outside the scope block, so it shows whenever
                // one is given, even when there is no choice of scope.
                if (note != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        note,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onStart(req) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .widthIn(max = 760.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
