/*
 * Renders the body of the matches import dialog, showing totals and a file list computed by the
 * caller and editing two caller-owned states: the chosen player name and whether both players'
 * mistakes are added. Nothing is saved here; the caller reads youState and bothState after the
 * dialog closes.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.MatchFileRead

// Scrollable body of the matches import dialog: the match totals, the player choice,
// the error filter chips, the analysis note and the list of read files.
@Composable
private fun MatchesImportDialogContent(
    files: List<MatchFileRead>, games: Int, names: List<String>, xg: Int,
    youState: MutableState<String>, bothState: MutableState<Boolean>,
) {
    // Vertical scrolling keeps long player or file lists reachable inside the dialog, and
    // rememberScrollState keeps the scroll position across recompositions.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The game total comes in through games and is not counted from files here.
        Text("${files.size} matches · $games games", style = MaterialTheme.typography.bodyMedium)

        Text("Which player are you?",
            style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        // Both the row and its radio button write the same name, so a tap anywhere on the row
        // selects it. Selection is by string equality, so duplicate names both appear selected,
        // and a value not in names leaves every button unselected.
        names.forEach { name ->
            Row(Modifier.fillMaxWidth().clickable { youState.value = name },
                verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = youState.value == name, onClick = { youState.value = name })
                Text(name)
            }
        }

        Text("Add to New errors",
            style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
        // The two chips act as one exclusive choice over bothState: the first is selected when it
        // is false, the second when true, and tapping the already selected chip leaves it
        // unchanged.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = !bothState.value, onClick = { bothState.value = false },
                label = { Column {
                    Text("Only your mistakes", style = MaterialTheme.typography.labelMedium)
                    Text("clean boards in your personal best-move tips;\nmissed cube calls and big blunders in Cube & race tips",
                        style = MaterialTheme.typography.labelSmall)
                } },
            )
            FilterChip(
                selected = bothState.value, onClick = { bothState.value = true },
                label = { Column {
                    Text("Both players' mistakes", style = MaterialTheme.typography.labelMedium)
                    Text("an opponent's blunder is worth knowing",
                        style = MaterialTheme.typography.labelSmall)
                } },
            )
        }
        // When xg is above zero, for example 2, the note describes analysis read from the file. At
        // zero it points to the Preferences depths instead, and the statistics sentence follows in
        // both cases.
        Text(
            (if (xg > 0) "Matches from .xg files come with the analysis in the file (eXtreme Gammon); " +
                    "the rest, and decisions without one, are analyzed in the background. "
             else "The matches are analyzed in the background, at the depths in Preferences → Analysis. ") +
            "They are left out of your statistics and rating (each match's menu can count it).",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp),
        )
        // Each file appears on its own line as its toString output; an empty list leaves this text
        // blank.
        Text(
            files.joinToString("\n") { it.toString() },
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
