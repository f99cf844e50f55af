/*
 * Shows the confirmation dialog for importing an already parsed match. PendingMatchImport bundles
 * what the dialog needs: the file name, the rules, the parsed match and any analysis the file
 * carries. MatchImportDialog keeps two choices as local Compose state: which player is the user,
 * and whether all decisions go to New errors. Both choices reach the caller only through onConfirm
 * when Import is pressed, so dismissing the dialog drops them. The closing explanation differs
 * depending on whether the file brought its own analysis.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.ui.components.ChipGapH

/**
 * A match about to be imported, waiting for the user to pick which of its players they are.
 * [analyzed] is the file's own analysis, if it carries one.
 */
private data class PendingMatchImport(
    val fileName: String?,
    val rules: MatchRules,
    val match: MatImport.ParsedMatch,
    val analyzed: com.pellevan.backgammonplyground.core.XgImport.AnalyzedMatch?,
)

/**
 * Pick which of a match's players is the user, and whether only their decisions or all of them
 * are added to New errors.
 */
@Composable
private fun MatchImportDialog(
    pending: PendingMatchImport,
    onDismiss: () -> Unit,
    onConfirm: (youIndex: Int, toErrors: Boolean) -> Unit,
) {
    val fileName = pending.fileName
    val r = pending.rules
    val match = pending.match
    /**
     * Index into match.names of the user's player, starting at the first name; it is passed to
     * onConfirm unchanged as youIndex.
     */
    var you by remember { mutableIntStateOf(0) }
    /**
     * False means only the chosen player's decisions are added to New errors, and true means both
     * players' decisions are; this is the toErrors argument of onConfirm.
     */
    var both by remember { mutableStateOf(false) }
    /**
     * Only whether analysis is present matters here; it picks which explanation the closing text
     * gives.
     */
    val analyzed = pending.analyzed != null
    EaDialog(
        title = "Import match",
        onDismiss = onDismiss,
        confirmLabel = "Import",
        onConfirm = { onConfirm(you, both) },
        content = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The file name heading appears only when a name is known, so a null name leaves
                // no empty line.
                fileName?.let {
                    Text(it, style = MaterialTheme.typography.titleSmall)
                }
                // Summary line built from the rules and the game count. For example, length 7 with
                // three games gives "7-point match · 3 games", and a money session with one game
                // gives "Unlimited session · 1 game", because the plural s is dropped only when
                // the count is exactly one.
                Text(
                    (if (r.isMoney) "Unlimited session"
                    else "${r.length}-point match") +
                        " · ${match.games.size} game" +
                        if (match.games.size == 1) "" else "s",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Which player are you?",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // One row per player name; tapping anywhere on the row or on its radio button sets
                // the same index, so the whole row is a touch target.
                match.names.forEachIndexed { i, name ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { you = i },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = you == i, onClick = { you = i })
                        Spacer(Modifier.padding(start = 6.dp))
                        Text(name)
                    }
                }
                Text(
                    "Add to New errors",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // The two chips are bound to the single boolean, so selecting one always deselects
                // the other and exactly one is shown as selected.
                Row(horizontalArrangement = Arrangement.spacedBy(ChipGapH), verticalAlignment = Alignment.Top) {
                    FilterChip(
                        selected = !both,
                        onClick = { both = false },
                        label = {
                            Text(
                                "Your decisions",
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                            )
                        },
                    )
                    FilterChip(
                        selected = both,
                        onClick = { both = true },
                        label = {
                            Text(
                                "All of them",
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                            )
                        },
                    )
                }
                // Explains what happens after import. Files that carry analysis keep it, and only
                // the gaps are analyzed in the background. Otherwise the whole match is analyzed
                // at the depths set in Preferences. Either way the match stays out of statistics
                // and rating.
                Text(
                    (if (analyzed) {
                        "The match comes with the analysis in the .xg file (eXtreme Gammon); " +
                            "decisions the file has none for are analyzed in the background. " +
                            "Analyze again replaces it, and the file's analysis can be restored. "
                    } else {
                        "The match is analyzed in the background, at the depths in Preferences → " +
                            "Analysis; its PR and mistakes fill in as it goes. "
                    }) +
                        "It is left out of your statistics and rating (its menu can count it). " +
                        "The opponent's mistakes are shown from their side and labelled Opponent's.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
