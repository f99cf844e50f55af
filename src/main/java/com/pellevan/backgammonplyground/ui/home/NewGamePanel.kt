/*
 * The start screen's new-game panel: the match length and cube rules, the computer's level (with
 * its mistake rate at the Mistake rate level) and its engine, a Start button and, while a match is
 * unfinished, a Continue button. Every choice is written to the settings at once, so the panel
 * opens on the last match's choices; Start hands them to the caller.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.components.PanelTitle
import kotlinx.coroutines.launch

/** Match lengths offered; 0 is money play. */
private val LENGTHS = listOf(0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 21, 25)

/** The new-game choices and the buttons that start a match or continue the unfinished one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.NewGamePanel(
    app: PlyGroundApp,
    hasMatch: Boolean,
    onContinue: () -> Unit,
    onStart: (MatchRules, CpuLevel, MistakeRate, EngineKind) -> Unit,
) {
    val s by app.settings.settings.collectAsState(Settings())
    val scope = rememberCoroutineScope()
    val set = { f: (Settings) -> Settings -> scope.launch { app.settings.update(f) }; Unit }
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PanelTitle("New match")
        Text("Length", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (n in LENGTHS) {
                FilterChip(s.matchLength == n, { set { it.copy(matchLength = n) } }, { Text(if (n == 0) "Money" else "$n") })
            }
        }
        Toggle("Doubling cube", s.useCube) { v -> set { it.copy(useCube = v) } }
        if (s.matchLength > 0) {
            Toggle("Crawford rule", s.crawford) { v -> set { it.copy(crawford = v) } }
        } else if (s.useCube) {
            Toggle("Jacoby rule", s.jacoby) { v -> set { it.copy(jacoby = v) } }
            Toggle("Beavers", s.beavers) { v -> set { it.copy(beavers = v) } }
            if (s.beavers) Toggle("Raccoons", s.raccoons) { v -> set { it.copy(raccoons = v) } }
        }
        Text("Computer", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (l in CpuLevel.entries) {
                FilterChip(s.cpuLevel == l, { set { it.copy(cpuLevel = l) } }, { Text(l.label) })
            }
        }
        Text(s.cpuLevel.description, style = MaterialTheme.typography.bodySmall)
        if (s.cpuLevel == CpuLevel.MISTAKES) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (p in MistakeRate.presets) {
                    FilterChip(s.mistakes == p.rate, { set { it.copy(mistakes = p.rate) } }, { Text("${p.name} ${p.description}") })
                }
            }
            Text(s.mistakes.label, style = MaterialTheme.typography.bodySmall)
        }
        // Only engines still in the app are offered, and a single one needs no choice.
        if (EngineKind.available.size > 1) {
            Text("Engine", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (e in EngineKind.available) {
                    FilterChip(s.opponentEngine == e, { set { it.copy(opponentEngine = e) } }, { Text(e.label) })
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (hasMatch) OutlinedButton(onContinue, Modifier.weight(1f)) { Text("Continue match") }
        Button({
            val rules = MatchRules(s.matchLength, s.useCube, s.jacoby, s.crawford, s.beavers, s.raccoons)
            onStart(rules, s.cpuLevel, s.mistakes, s.opponentEngine)
        }, Modifier.weight(1f)) { Text("Start") }
    }
}

/** A labelled checkbox. */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}
