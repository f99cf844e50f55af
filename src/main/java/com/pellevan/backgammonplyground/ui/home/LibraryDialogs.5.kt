/*
 * Two Compose dialogs for importing Jellyfish .mat match files. readMatFile decodes the raw bytes
 * as text and hands them to MatImport.parse. MatchesImportDialog runs every selected file through
 * it to build the list of player names it offers as sides. Each dialog keeps the chosen side as a
 * player name, plus a "both sides" flag, in remembered state. Import passes those two values to
 * onImport, while Cancel or an outside dismissal calls onDismiss.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead

// Resolve .mat bytes to one or more parsed matches. Returns null for files that
// are not a Jellyfish .mat file (or can't be decoded).
private fun readMatFile(name: String, data: ByteArray): List<MatImport.ParsedMatch>? = try {
    // Any exception from parsing becomes null, so callers can drop unreadable files with orEmpty()
    // instead of handling errors.
    MatImport.parse(data.decodeToString())
} catch (_: Exception) { null }

/**
 * Single-match import dialog: shows a summary of one parsed match and lets the user pick which
 * named player is "you". The caller receives that name and the both-sides flag.
 */
@Composable
private fun MatchImportDialog(match: MatImport.ParsedMatch, defaultYou: Int, analyzed: Boolean, fileName: String, onDismiss: () -> Unit, onImport: (String, Boolean) -> Unit) {
    // A defaultYou outside 0..1 (for example 2 or -1) falls back to the first player. Both this
    // line and the radios read index 1, so playerNames needs at least two entries. With no
    // remember key, a later change to match or defaultYou does not reset the choice.
    val you = remember { mutableStateOf(if (defaultYou in 0..1) match.playerNames[defaultYou] else match.playerNames[0]) }
    val both = remember { mutableStateOf(false) }
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Import match" + if (analyzed) " (solved)" else "") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The flagged count is the size of match.allMoves, which is shown next to the game
                // count.
                Text("“$fileName” — ${match.playerNames[0]} vs ${match.playerNames[1]}, ${match.matchLength}-pt match, ${match.games.size} games, ${match.allMoves.size} of your moves flagged.")
                Spacer(Modifier.height(8.dp))
                Text("Which side by default:", style = MaterialTheme.typography.labelLarge)
                Row(modifier = Modifier.selectableGroup().fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Selection is tracked by player name rather than index, so the name is what
                    // onImport receives.
                    Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = you.value == match.playerNames[0], onClick = { you.value = match.playerNames[0] }); Text(match.playerNames[0]) }
                    Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = you.value == match.playerNames[1], onClick = { you.value = match.playerNames[1] }); Text(match.playerNames[1]) }
                }
                Text("Pick a side in multiple matches to import from", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // When checked, onImport gets true alongside the chosen name.
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = both.value, onCheckedChange = { both.value = it }); Text("Import both sides of each match") }
            }
        },
        confirmButton = { TextButton(onClick = { onImport(you.value, both.value) }) { Text("Import") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } })
}

// Import `.mat` matches straight into the Match Library.
@Composable
internal fun MatchesImportDialog(files: List<MatchFileRead>, onDismiss: () -> Unit, onImport: (String, Boolean) -> Unit) {
    // Player names found across all selected files, offered as the side to import.
    val names = remember(files) { files.flatMap { readMatFile(it.name, it.data).orEmpty() }.flatMap { it.playerNames }.distinct() }
    // With no readable files, names is empty and you starts as an empty string, which is what
    // Import would pass on. This state has no key, so it keeps its first value even if files
    // changes and names is recomputed.
    var you by remember { mutableStateOf(names.firstOrNull() ?: "") }
    var both by remember { mutableStateOf(false) }
    // The title counts files, not parsed matches, so a file holding several matches still counts
    // once.
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Import ${files.size} matches") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Which side by default:", style = MaterialTheme.typography.labelLarge)
                Column(Modifier.selectableGroup()) {
                    // One radio row per distinct name across all files: files "A vs B" and "B vs
                    // C" give rows A, B and C.
                    names.forEach { name ->
                        Row(Modifier.fillMaxWidth().selectable(selected = you == name, onClick = { you = name }), verticalAlignment = Alignment.CenterVertically) {
                            // Tapping either the whole row or the radio itself sets the same
                            // selection.
                            RadioButton(selected = you == name, onClick = { you = name })
                            Text(name)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = both, onCheckedChange = { both = it }); Text("Import both sides of each match") }
                Spacer(Modifier.height(8.dp))
                // The file names are joined with the default ", " separator.
                Text(files.joinToString { it.name }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = { TextButton(onClick = { onImport(you, both) }) { Text("Import") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } })
}
