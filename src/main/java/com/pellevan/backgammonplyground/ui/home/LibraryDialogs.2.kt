/*
 * An older generation of the match library's dialogs (the add-errors dialog moved to
 * LibraryDialogs.kt): one edits the library filter, and two collect the choices needed before
 * importing one match or several. Each dialog keeps its pending choices in remembered Compose
 * state and hands results back through callbacks. Confirm buttons always call the result callback
 * before onDismiss. The filter dialog differs: it sends every edit to the parent at once rather
 * than waiting for a confirm.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.SavedBlunder

/** Search/filter dialog for the library list. Each field persists via onChange as the user types,
 *  so closing the dialog (Done) has nothing extra to apply. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryFilterDialog(
    all: List<MatchEntity>,
    filter: LibraryFilter,
    onChange: (LibraryFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // local field state so typing is responsive; mirrored to the parent on every change
    var f by remember { mutableStateOf(filter) }
    // f is seeded from filter only on first composition, and a different filter passed in later
    // does not replace it. Every chip and field handler must go through push so the local copy and
    // the parent stay equal.
    fun push(newF: LibraryFilter) { f = newF; onChange(newF) }

    // distinct values present in the library, for the suggestion chips
    val lengths = remember(all) { all.map { it.length }.filter { it > 0 }.distinct().sorted() }
    // Names come from each match's cpuLevel, so several levels mapping to one name give one chip;
    // the names are sorted as strings.
    val opponents = remember(all) { all.map { Opponent.name(it.cpuLevel) }.distinct().sorted() }

    // Done only closes the dialog, and tapping outside has the same effect, because edits are
    // already applied. Reset pushes a default LibraryFilter and leaves the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Filter matches", fontWeight = FontWeight.SemiBold) },
        text = {
            LazyColumn(Modifier.height(480.dp)) {
                // The search text goes into the filter on every keystroke exactly as typed,
                // without trimming.
                item {
                    OutlinedTextField(
                        value = f.text,
                        onValueChange = { push(f.copy(text = it)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Search") },
                    )
                }

                item { SectionHeader("Opponent") }
                // "All" counts a blank opponent as no opponent, and tapping it stores null rather
                // than an empty string.
                item { Wrap { FilterChip(f.opponent.isNullOrBlank(), { push(f.copy(opponent = null)) }, label = { Text("All") }) } }
                item {
                    Wrap {
                        // The selection test ignores case, so a stored opponent that differs only
                        // in case from a chip's name still shows that chip as selected.
                        opponents.forEach { name ->
                            FilterChip(f.opponent.equals(name, true), { push(f.copy(opponent = name)) }, label = { Text(name) })
                        }
                    }
                }

                item { SectionHeader("Match length") }
                item {
                    Wrap {
                        // A null length means every length. Only lengths present in the library
                        // get their own chip, so a stored length that is absent from it leaves no
                        // chip selected.
                        FilterChip(f.length == null, { push(f.copy(length = null)) }, label = { Text("All") })
                        lengths.forEach { n ->
                            FilterChip(f.length == n, { push(f.copy(length = n)) }, label = { Text("${n}pt") })
                        }
                    }
                }

                item { SectionHeader("Winner") }
                item {
                    Wrap {
                        // Winner is matched against the exact strings "You" and "CPU". Each chip
                        // sets a single value, so at most one chip is selected at a time.
                        FilterChip(f.winner == null, { push(f.copy(winner = null)) }, label = { Text("All") })
                        FilterChip(f.winner == "You", { push(f.copy(winner = "You")) }, label = { Text("You") })
                        FilterChip(f.winner == "CPU", { push(f.copy(winner = "CPU")) }, label = { Text("CPU") })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onDismiss) { Text("Done") }
        },
        dismissButton = {
            TextButton({ push(LibraryFilter()) }) { Text("Reset to defaults") }
        },
    )
}

/** Lays a chip group out in a single row. */
@Composable
private fun Wrap(content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { content() }
}

/** Asks which side of the imported match is the player, and whether to keep the errors of both sides. */
@Composable
private fun MatchImportDialog(
    onDismiss: () -> Unit,
    onImport: (you: Int, both: Boolean) -> Unit,
) {
    // 0 stands for Player 1 and 1 for Player 2, and this index is what onImport receives. The
    // defaults are Player 1 with only that side's errors kept.
    var you by remember { mutableIntStateOf(0) }
    var both by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import match", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text("Which player are you?")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = you == 0, onClick = { you = 0 })
                    Text("Player 1")
                    RadioButton(selected = you == 1, onClick = { you = 1 })
                    Text("Player 2")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When checked, onImport receives both = true, asking for errors from both
                    // sides and not just the chosen player's.
                    Checkbox(checked = both, onCheckedChange = { both = it })
                    Text("Keep errors of both players")
                }
            }
        },
        confirmButton = { TextButton({ onImport(you, both); onDismiss() }) { Text("Import") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** Asks for the player's name so the imported matches can tell which side is the player. */
@Composable
private fun MatchesImportDialog(
    onDismiss: () -> Unit,
    onImport: (you: String) -> Unit,
) {
    // The name starts empty, so Import stays disabled until something non-blank is typed. The name
    // is trimmed before it is passed on, so " P1 " arrives as "P1".
    var you by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import matches", fontWeight = FontWeight.SemiBold) },
        text = {
            OutlinedTextField(
                value = you,
                onValueChange = { you = it },
                singleLine = true,
                label = { Text("Your player name") },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                enabled = you.isNotBlank(),
                onClick = {
                    onImport(you.trim())
                    onDismiss()
                },
            ) { Text("Import") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
