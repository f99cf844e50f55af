/*
 * Shows the confirmation dialogs used before importing match text, either for one parsed match or
 * for several match files at once (the quick test of whether raw text looks like a match is in
 * LooksLikeMatch.kt).
 * Each dialog keeps the player choice and a both-players toggle in Compose state. It passes these
 * state holders to the helper composables that draw the buttons and body, and the confirm button
 * reports the choices through onImport.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead

@Composable
fun MatchImportDialog(
    match: MatImport.ParsedMatch,
    defaultYou: Int = 1,
    analyzed: Boolean = false,
    fileName: String? = null,
    onDismiss: () -> Unit,
    onImport: (youPlayer: Int, importCube: Boolean) -> Unit,
) {
    // Keyed on match, so a different match resets the choice to defaultYou and the toggle to
    // false.
    val you = remember(match) { mutableIntStateOf(defaultYou) }
    val both = remember(match) { mutableStateOf(false) }
    val r = match.rules
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { matchImportDialogLambda6(onImport, you, both) },
        dismissButton = { matchImportDialogLambda7(onDismiss) },
        title = { Text("Import match") },
        text = { matchImportDialogLambda8(fileName, r, match, analyzed, you, both) },
    )
}

/**
 * Import dialog for several match files at once; one player choice covers all of them.
 */
@Composable
fun MatchesImportDialog(
    files: List<MatchFileRead>,
    names: List<String>,
    defaultYou: String,
    onDismiss: () -> Unit,
    onImport: (name: String, both: Boolean) -> Unit,
) {
    // Without a key, defaultYou is read only on first composition, and later changes to it are
    // ignored.
    val name = remember { mutableStateOf(defaultYou) }
    val both = remember { mutableStateOf(false) }
    // Counts games across all files, so files with 3 and 5 games give 8.
    val totalGames = files.sumOf { it.match.games.size }
    // A file counts as analyzed only when its xg is non-null.
    val analyzedFiles = files.count { it.xg != null }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { matchesImportDialogLambda8(onImport, name, both) },
        dismissButton = { matchesImportDialogLambda9(onDismiss) },
        title = { matchesImportDialogLambda10(files) },
        text = { matchesImportDialogLambda11(files, totalGames, names, analyzedFiles, name, both) },
    )
}
