/*
 * The Match Library window's content: every stored match as a table that is filtered and sorted
 * by the settings, with a selection, each match's actions in its row menu, and the import, export
 * and clear-data flows. The screen only holds the state and joins it to the pieces that do the
 * work: HistoryItemContent and HistoryRow for the rows, the History*Action files for the toggles,
 * LibraryDialogs for the dialogs, ImportMatchFiles, importMatch and importMatches for imports,
 * exportSelectedMatches for exports, HistoryClearAndReload for clearing and the jobs in
 * HistoryScreenJobs.kt. Files opened or
 * dropped on the app arrive through app.pendingMatches, which the screen takes and clears. The
 * Sets button shows the saved sets of positions (LibrarySets) in place of the matches.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.LibrarySort
import com.pellevan.backgammonplyground.data.LibraryView
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.DesktopBar
import com.pellevan.backgammonplyground.ui.components.RowSelection
import com.pellevan.backgammonplyground.ui.components.ToolButton
import com.pellevan.backgammonplyground.ui.game.AnalysisProgress
import com.pellevan.backgammonplyground.ui.review.DeleteMatchDialog
import com.pellevan.backgammonplyground.ui.review.deleteMatchEverywhere
import com.pellevan.backgammonplyground.ui.review.SavedSummaryDialog
import com.pellevan.backgammonplyground.ui.shell.ShellState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Match Library. [openMatch] resumes a match on the game screen, [live] is the background
 * analysis still running per match id, and [queueAnalysis] hands imported or flagged games to
 * that analysis.
 */
@Composable
fun HistoryScreen(
    app: PlyGroundApp,
    shell: ShellState,
    openMatch: (Long) -> Unit,
    live: Map<Long, AnalysisProgress>,
    queueAnalysis: (List<GameKey>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val settings = app.settings.settings.collectAsState(Settings())
    val matches = remember { mutableStateOf<List<MatchEntity>>(emptyList()) }
    val selection = remember { mutableStateOf(RowSelection<Long>()) }
    val toDelete = remember { mutableStateOf<MatchEntity?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val summaryOf = remember { mutableStateOf<MatchEntity?>(null) }
    val addErrorsOf = remember { mutableStateOf<MatchEntity?>(null) }
    // Import: files waiting for the one-match dialog, a batch for the many-match dialog, and the
    // texts shown after an import.
    val importError = remember { mutableStateOf<String?>(null) }
    val importDone = remember { mutableStateOf<String?>(null) }
    val batch = remember { mutableStateOf<List<MatchFileRead>>(emptyList()) }
    val queue = remember { mutableStateOf<List<MatchFileRead>>(emptyList()) }
    val exporting = remember { mutableStateOf(false) }
    var filterOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    var clearOpen by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf<ClearKind?>(null) }
    var errors by remember { mutableStateOf<List<SavedBlunder>?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var showSets by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        LoadHistoryMatches(app, matches)()
        loaded = true
    }
    // Files opened, dropped or named on the command line: taken and cleared, so the next ones
    // arrive on their own.
    LaunchedEffect(Unit) {
        app.pendingMatches.filterNotNull().collect { files ->
            app.pendingMatches.value = null
            ImportMatchFiles(files, importError, batch, queue)()
        }
    }

    val s = settings.value
    val filter = remember(s.libraryFilter) { LibraryFilter.decode(s.libraryFilter) }
    val shown = remember(matches.value, filter, s.librarySort) { LibraryView.list(matches.value, filter, s.librarySort) }
    val order = remember(shown) { shown.map { it.id } }
    // Matches the filter hides leave the selection, so an export takes only what is shown.
    LaunchedEffect(order) { selection.value = selection.value.keepOnly(order) }

    // Exports the selected matches, or every shown match when none is selected, into a folder.
    // The states are read when it runs, so it sees the list as it is then.
    val export = rememberUpdatedState {
        if (!exporting.value) {
            if (selection.value.selected.isEmpty()) {
                val now = settings.value
                val all = LibraryView.list(matches.value, LibraryFilter.decode(now.libraryFilter), now.librarySort)
                selection.value = RowSelection(all.map { it.id }.toSet())
            }
            val n = selection.value.selected.size
            if (n == 0) showMessage("There are no matches to export.")
            else FileDialogs.folder("Export $n matches to a folder")?.let { dir ->
                exporting.value = true
                scope.launch { exportSelectedMatches(matches, selection, app, settings, dir, exporting) }
            }
        }
    }
    // File > Export matches… opens this window with the flag set; the export waits for the list.
    LaunchedEffect(Unit) {
        snapshotFlow { shell.exportMatches && loaded }.filter { it }.collect {
            shell.exportMatches = false
            export.value()
        }
    }
    // The saved errors of the match whose errors are to be added.
    LaunchedEffect(addErrorsOf.value) {
        val m = addErrorsOf.value ?: return@LaunchedEffect
        val found = app.repository.blundersOf(m.id)
        addErrorsOf.value = null
        if (found.isEmpty()) showMessage("This match has no errors in New errors.") else errors = found
    }

    Column(Modifier.fillMaxSize()) {
        DesktopBar(
            title = { Text("Match Library") },
            actions = {
                ToolButton(Icons.Default.FileOpen, "Import…") {
                    val files = FileDialogs.openMany("Import matches")
                    if (files.isNotEmpty()) scope.launch {
                        val read = withContext(Dispatchers.IO) { files.map { it.name to it.readBytes() } }
                        ImportMatchFiles(read, importError, batch, queue)()
                    }
                }
                ToolButton(Icons.Default.SaveAlt, "Export…", enabled = !exporting.value) { export.value() }
                ToolButton(Icons.Default.FilterList, "Filter", selected = filter.active) { filterOpen = true }
                ToolButton(Icons.Default.Layers, "Sets", selected = showSets) { showSets = !showSets }
                Box {
                    ToolButton(Icons.AutoMirrored.Filled.Sort, s.librarySort.label) { sortOpen = true }
                    DropdownMenu(sortOpen, onDismissRequest = { sortOpen = false }) {
                        for (sort in LibrarySort.entries) {
                            DropdownMenuItem(text = { Text(sort.label) }, onClick = {
                                sortOpen = false
                                scope.launch { app.settings.update { it.copy(librarySort = sort) } }
                            })
                        }
                    }
                }
                Box {
                    ToolButton(Icons.Default.DeleteSweep, "Clear data…") { clearOpen = true }
                    DropdownMenu(clearOpen, onDismissRequest = { clearOpen = false }) {
                        for (kind in listOf(ClearKind.GAME_RECORDS, ClearKind.STATISTICS, ClearKind.MATCHES)) {
                            DropdownMenuItem(text = { Text(kind.title) }, onClick = { clearOpen = false; clearing = kind })
                        }
                    }
                }
            },
        )
        // Sets shows the saved sets of positions in place of the matches.
        if (showSets) LibrarySets(app, shell, Modifier.weight(1f)) else {
            // Summary: how many matches show, what narrows them and what is selected.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                val picked = selection.value.selected.size
                Text(
                    "${shown.size} of ${matches.value.size} matches" +
                        filter.parts().joinToString("") { " · $it" } +
                        (if (picked > 0) " · $picked selected" else ""),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (filter.active) TextButton({ scope.launch { HistoryScreenSettingsUpdate(app)() } }) { Text("Clear filter") }
            }
            HistoryHeader()
            HorizontalDivider()
            val content = HistoryItemContent(
                shown, live, order, shell, scope, app, selection, toDelete, matches, summaryOf, addErrorsOf,
                openMatch, queueAnalysis,
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(shown.size, key = { shown[it].id }) { index -> content(this, index) }
            }
        }
        SnackbarHost(snackbar)
    }

    if (filterOpen) {
        LibraryFilterDialog(
            matches.value, filter,
            onChange = { f -> scope.launch { ApplyLibraryFilter(app, f)() } },
            onDismiss = { filterOpen = false },
        )
    }
    summaryOf.value?.let { m ->
        SavedSummaryDialog(
            app, m.id, null, startWithMatch = true,
            onDismiss = { summaryOf.value = null },
            onReviewMistakes = { game -> summaryOf.value = null; shell.open("review/${m.id}?game=$game&mistakes=true&marks=true") },
            onDeleted = { summaryOf.value = null; scope.launch { reload(app, matches, selection) } },
            onQuiz = { summaryOf.value = null; HistoryScreenOpenQuiz(shell, m)() },
        )
    }
    toDelete.value?.let { m ->
        DeleteMatchDialog(
            app, m.id,
            onDismiss = { toDelete.value = null },
            // The match leaves the list at once and is deleted when the snackbar goes without Undo,
            // or when the window closes first (on quit, app.shutdown deletes it).
            onConfirm = { alsoErrors ->
                toDelete.value = null
                matches.value = matches.value.filter { it.id != m.id }
                app.pendingDeletes[m.id] = { deleteMatchEverywhere(app, m.id, alsoErrors) }
                scope.launch {
                    var undo = false
                    try {
                        undo = snackbar.showSnackbar("Match deleted", "Undo", withDismissAction = true, duration = SnackbarDuration.Long) ==
                            SnackbarResult.ActionPerformed
                    } finally {
                        app.pendingDeletes.remove(m.id)?.let { if (!undo) withContext(NonCancellable) { it() } }
                    }
                    reload(app, matches, selection)
                }
            },
            onDeleted = { toDelete.value = null; scope.launch { reload(app, matches, selection) } },
        )
    }
    errors?.let { list -> AddErrorsDialog(app, list, onDismiss = { errors = null }, onAdded = {}) }
    clearing?.let { kind ->
        AlertDialog(
            onDismissRequest = { clearing = null },
            title = { Text(kind.question) },
            text = { Text(kind.text) },
            confirmButton = {
                TextButton({
                    clearing = null
                    scope.launch { HistoryClearAndReload(kind, app, null, matches, selection)() }
                }) { Text(kind.button) }
            },
            dismissButton = { TextButton({ clearing = null }) { Text("Cancel") } },
        )
    }
    // One file at a time through the one-match dialog; the user is preselected by name.
    queue.value.firstOrNull()?.let { f ->
        MatchImportDialog(
            f.match,
            defaultYou = f.match.names.indexOf(s.playerName).coerceAtLeast(0),
            analyzed = f.xg != null,
            fileName = f.name,
            onDismiss = { queue.value = queue.value.drop(1) },
            onImport = { you, both ->
                queue.value = queue.value.drop(1)
                scope.launch { importMatch(f, you, both, queueAnalysis, app, settings, matches, selection, importError) }
            },
        )
    }
    if (batch.value.isNotEmpty()) {
        val files = batch.value
        val names = MatchFileRead.commonNames(files)
        MatchesImportDialog(
            files, names,
            defaultYou = s.playerName.takeIf { it in names } ?: names.first(),
            onDismiss = { batch.value = emptyList() },
            onImport = { name, both ->
                batch.value = emptyList()
                scope.launch { importMatches(files, name, both, queueAnalysis, app, settings, matches, selection, importDone) }
            },
        )
    }
    (importError.value ?: importDone.value)?.let { text ->
        AlertDialog(
            onDismissRequest = { importError.value = null; importDone.value = null },
            title = { Text(if (importError.value != null) "Not imported" else "Import") },
            text = { Text(text) },
            confirmButton = { TextButton({ importError.value = null; importDone.value = null }) { Text("OK") } },
        )
    }
}
