/*
 * Shows the positions learned in the quiz and lets the user put them back or delete them, one at a
 * time, all shown at once, or as a multi-selection. Positions load from app.positions.learned()
 * and are then filtered and sorted according to the stored settings. Nullable state values drive
 * the modes: a non-null selected set turns on selection mode, and a non-null putBack or deleteIds
 * list opens the matching dialog. After an action finishes, the refresh counter is bumped, which
 * reloads the list.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.PositionsSort
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.components.LabelFilterButton
import com.pellevan.backgammonplyground.ui.components.ScrollingLazyColumn
import kotlinx.coroutines.launch

/**
 * Positions learned in the quiz; they can be put back or deleted.
 */
@Composable
fun LearnedScreen(
    app: PlyGroundApp,
    refreshKey: Int = 0,
    onChanged: () -> Unit = {},
    onOpen: (Long) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts as null, so the list stays in its loading state until the settings flow first emits.
    val settings by app.settings.settings.collectAsState(null)
    // Each increment re-runs the load effect below, and the value is also passed to every row as
    // refreshKey.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    var all by remember { mutableStateOf<List<SavedPosition>?>(null) }
    // Holds the ids waiting for delete confirmation; setting it to null closes the dialog.
    var deleteIds by remember { mutableStateOf<List<Long>?>(null) }
    var putBack by remember { mutableStateOf<List<Long>?>(null) }
    // Multi-select: Put back / Delete apply to the selection.
    var selected by remember { mutableStateOf<Set<Long>?>(null) }
    // Unlike the other flags, this one is saveable, so the help text stays open across
    // configuration changes.
    var help by rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on refresh and the caller's refreshKey, so incrementing either after a put back or
    // delete fetches the learned positions again.
    LaunchedEffect(refresh, refreshKey) { all = app.positions.learned() }
    val s = settings
    // The label filter narrows the shown list.
    val filter: Set<String> = s?.learnedFilter ?: emptySet()
    // Stays null until both the positions and the settings have arrived. The sort gets three keys
    // per position: the error of the played answer (null when nothing was played), the quiz
    // balance, and whether any right, wrong or neutral answer was counted.
    val list = all?.let { a -> s?.let { st ->
        st.learnedSort.sort(
            a.filter { passesFilter(it, filter, st) },
            { sp -> sp.played?.let { answerError(sp.position, sp.analysis, it) } },
            { it.quizBalance },
            { it.entity.quizRight + it.entity.quizWrong + it.entity.quizNeutral > 0 },
        )
    } }
    // For example, three shown positions give "Learned (3)", and while loading the title is just
    // "Learned".
    val title = "Learned" + (list?.let { " (${it.size})" } ?: "")
    // A local copy, so the bottom bar can use the selection as non-null.
    val sel = selected

    FolderScaffold(
        title,
        {},
        railRight = s?.railRight ?: true,
        topActions = {
            IconButton(onClick = { help = !help }) { helpIcon() }
        },
        snackbar = snackbar,
        options = if (s != null && !all.isNullOrEmpty()) { {
            // A sort change is written to the settings in a coroutine, and the new settings
            // emission re-sorts the list.
            SortChip(
                PositionsSort.entries, s.learnedSort,
                { it.label }, { scope.launch { app.settings.update { s -> s.copy(learnedSort = it) } } },
                { it.short },
            )
            // Per-chip counts are the learned positions that pass the chosen filter.
            LabelFilterButton(
                keys = s.labelKeys,
                selected = filter,
                onChange = { scope.launch { filterLearnedBy(app, it) } },
                total = (all ?: emptyList()).size,
                count = { f -> (all ?: emptyList()).count { passesFilter(it, f, s) } },
                quiz = true,
            )
        } } else null,
        actions = if (sel != null) { {
            // Only the ids that pass the current filter count toward select all.
            val shown = (list ?: emptyList()).map { it.id }.toSet()
            // "Select all" covers every shown card.
            val allOn = sel.containsAll(shown) && shown.isNotEmpty()
            // The fourth argument sets selected to null, which leaves selection mode altogether.
            SelectionActions(
                sel.size,
                allOn,
                { selected = if (allOn) emptySet() else shown },
                { selected = null },
            ) {
                // The ids are copied into a list when tapped, so later selection changes do not
                // alter the pending action.
                FolderAction("Put back", Icons.AutoMirrored.Filled.Undo, sel.isNotEmpty()) { putBack = sel.toList() }
                FolderAction("Delete", Icons.Filled.Delete, sel.isNotEmpty()) { deleteIds = sel.toList() }
            }
        } } else if (!list.isNullOrEmpty()) { {
            // Filtered: the labels name how many shown positions they act on.
            FolderAction(if (filter.isEmpty()) "Put all back" else "Put ${list.size} back", Icons.AutoMirrored.Filled.Undo) { putBack = list.map { it.id } }
            // With a filter that leaves four positions shown, this reads "Delete 4" and acts only
            // on those four ids.
            FolderAction(if (filter.isEmpty()) "Delete all" else "Delete ${list.size}", Icons.Filled.Delete) { deleteIds = list.map { it.id } }
        } } else null,
    ) { area ->
        val l = list
        // The list is shown only when both the positions and the settings are present; otherwise
        // the loading view is used.
        if (l != null && s != null) ScrollingLazyColumn(area) {
            if (help) item { Text(
                "Positions you learned in the quiz (Settings → Quiz → Move to Learned). They are out of the quiz and the folders; put one back to have it asked again. The newest " +
                    "${s.learnedKeep} are kept, older ones are deleted.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 8.dp),
            ) }
            if (l.isEmpty()) item {
                // The second argument is true when learned positions exist but the filter hides
                // every one of them.
                EmptyListText("Nothing learned yet.", !all.isNullOrEmpty())
            }
            // Keying by id keeps each row's state attached to its position when the order changes.
            items(l, key = { it.id }) { sp ->
                val current = selected
                fun toggle() {
                    // Outside selection mode, when current is null, this starts a selection holding
                    // only this row.
                    selected = current?.let { if (it.contains(sp.id)) it - sp.id else it + sp.id } ?: setOf(sp.id)
                }
                LearnedRow(sp, s, { onOpen(it) },
                    selection = current, onSelected = onChanged,
                    onToggleSelect = { toggle() },
                    onPutBack = { putBack = listOf(sp.id) },
                    onError = { m -> scope.launch { snackbar.showSnackbar(m) } },
                    refreshKey = refresh)
            }
        } else ListLoading(area)
    }

    // Put back asks whether to reset the quiz counters; multi-select shares the one dialog.
    putBack?.let { ids ->
        PutBackDialog(ids.size,
            onDismiss = { putBack = null },
            onChoose = { reset ->
                putBack = null; selected = null
                scope.launch { unlearnPositions(app, ids, reset, onChanged, refreshState) }
            },
        )
    }
    // Delete asks for confirmation first.
    deleteIds?.let { ids ->
        val n = ids.size
        // Clearing deleteIds and selected before the launch closes the dialog at once, while the
        // captured ids still go to deletePositions.
        AlertDialog(
            onDismissRequest = { deleteIds = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteIds = null; selected = null
                    scope.launch { removePositions(app, ids, onChanged, refreshState) }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleteIds = null }) { Text("Cancel") }
            },
            title = { Text("Delete $n learned position${if (n == 1) "" else "s"}?") },
            text = { deleteWarningText() },
        )
    }
}

/**
 * Asks whether to reset the quiz counters before putting positions back. It passes true to
 * onChoose for Reset and false for Keep, and Cancel only calls onDismiss. The wording switches
 * between singular and plural based on count.
 */
@Composable
fun PutBackDialog(count: Int, onDismiss: () -> Unit, onChoose: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Reset sends true, which the caller passes to putBackPositions as its reset flag.
                TextButton(onClick = { onChoose(true) }) { Text("Reset") }
                TextButton(onClick = { onChoose(false) }) { Text("Keep") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = {
            Text(if (count == 1) "Put back in My positions?" else "Put $count positions back in My positions?")
        },
        text = {
            Text(
                "Reset the counters of right and missed answers and the balance? Reset: " +
                    (if (count == 1) "it starts" else "they start") + " again from zero. Keep: " +
                    (if (count == 1) "it keeps" else "they keep") + " the counts " +
                    (if (count == 1) "it" else "they") + " had."
            )
        },
    )
}

/** Help toggle icon of the top bar. */
@Composable
private fun helpIcon() = Icon(Icons.AutoMirrored.Filled.HelpOutline, "Help")

/** Stores the label filter of the Learned list. */
private suspend fun filterLearnedBy(app: PlyGroundApp, filter: Set<String>) {
    app.settings.update { it.copy(learnedFilter = filter) }
}

/** What the delete confirmation warns of. */
@Composable
private fun deleteWarningText() = Text("They are deleted for good, with their quiz counters and answers.")

/**
 * One learned position: a tap opens it, or toggles it while a selection is active; its action puts
 * it back in My positions.
 */
@Composable
private fun LearnedRow(
    sp: SavedPosition,
    s: Settings,
    onOpen: (Long) -> Unit,
    selection: Set<Long>?,
    onSelected: () -> Unit,
    onToggleSelect: () -> Unit,
    onPutBack: () -> Unit,
    onError: (String) -> Unit,
    refreshKey: Int,
) {
    PositionRow(
        p = sp,
        settings = s,
        selected = selection?.contains(sp.id),
        onToggle = onToggleSelect,
        onRowClick = { if (selection != null) onToggleSelect() else onOpen(sp.id) },
        actions = { RowAction(Icons.AutoMirrored.Filled.Undo, "Put back in My positions", onPutBack) },
    )
}
