/*
 * The My positions window: a rail of panes on the left (all positions, the folders, the positions in
 * no folder, New errors, New Marked and Learned) and the chosen pane beside it. The pane lives in
 * ShellState.positionsPane, so the menu can open the window on a given pane. A folder pane lists its
 * positions through CategoryItemContent, sorted and filtered by the settings, with the selection
 * actions (move, copy, remove from the folder, delete with undo, export) and a re-analysis of the
 * folder. The folders are created, renamed, reordered and deleted from the rail. A positions file
 * waiting in app.pendingImport is taken when the window shows and imported after a preview; the
 * export request of the File menu (shell.exportPositions) exports the selection or the shown folder.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.BlunderSort
import com.pellevan.backgammonplyground.data.CategoryCount
import com.pellevan.backgammonplyground.data.ErrorsSort
import com.pellevan.backgammonplyground.data.ImportPreview
import com.pellevan.backgammonplyground.data.PositionsSort
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.components.LabelFilterButton
import com.pellevan.backgammonplyground.ui.components.ScrollingLazyColumn
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import com.pellevan.backgammonplyground.ui.review.BlunderList
import com.pellevan.backgammonplyground.ui.review.MatFiles
import com.pellevan.backgammonplyground.ui.review.ReanalyzeDialog
import com.pellevan.backgammonplyground.ui.review.keepBlunder
import com.pellevan.backgammonplyground.ui.shell.PositionsPane
import com.pellevan.backgammonplyground.ui.shell.ShellState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The My positions window's content, on the pane [ShellState.positionsPane] names. */
@Composable
fun PositionsBrowser(app: PlyGroundApp, shell: ShellState) {
    // Tied to this composition, so an import still running when the window closes is cancelled
    // with it.
    val scope = rememberCoroutineScope()
    // Starts as null until the settings flow gives its first value; until then the pane side shows
    // ListLoading.
    val settings by app.settings.settings.collectAsState(null)
    // Bumped by every change, so the rail's counts and the shown pane load again.
    val reload = remember { mutableIntStateOf(0) }
    // Kept as a state object rather than a delegated value so FolderPane can read folder names
    // from it and hand it on to shareBrowserPositions; it stays null until the first load, and the
    // rail gets an empty list meanwhile.
    val categories = remember { mutableStateOf<List<CategoryCount>?>(null) }
    // The count beside the "In no folder" rail item.
    var uncategorized by remember { mutableIntStateOf(0) }
    // Keyed on the counter, so every bump restarts this effect and loads the folders and the
    // unfiled count again, one query after the other.
    LaunchedEffect(reload.intValue) {
        categories.value = app.positions.categories()
        uncategorized = app.positions.uncategorizedCount()
    }
    // A positions file opened elsewhere waits here until this window takes it.
    val pendingImport by app.pendingImport.collectAsState()
    // The parsed file waiting for the user's choice; non-null shows ImportDialog below.
    var importing by remember { mutableStateOf<ImportPreview?>(null) }
    // Runs again whenever a new text arrives; the null case returns at once.
    LaunchedEffect(pendingImport) {
        val text = pendingImport ?: return@LaunchedEffect
        // Cleared before parsing so the same text is taken only once, even if this window composes
        // again.
        app.pendingImport.value = null
        // A parse failure becomes a message instead of an exception; only a successful preview
        // opens the dialog.
        runCatching { app.positions.preview(text) }
            .onSuccess { importing = it }
            .onFailure { showMessage("Not a positions file: ${it.message}") }
    }
    // Export works on a folder pane; the request switches there from the other panes.
    LaunchedEffect(shell.exportPositions) {
        // Keyed on the flag, so this runs when a request turns it on; it leaves a folder pane as
        // it is and jumps to All positions from the others. The flag itself is cleared by
        // FolderPane's export effect once the list is loaded.
        if (shell.exportPositions && shell.positionsPane !is PositionsPane.Folder) {
            shell.positionsPane = PositionsPane.Folder(null)
        }
    }
    // Every change funnels into this one counter, which the rail's counts, FolderPane's load and
    // LearnedScreen all follow.
    val onChanged: () -> Unit = { reload.intValue++ }
    // Opens the single position by its id as a route.
    val onOpen: (Long) -> Unit = { id -> shell.open("positions/item/$id") }
    // A plain local copy of the delegated settings, so the null check below smart-casts it for the
    // panes.
    val s = settings
    Row(Modifier.fillMaxSize()) {
        // The rail keeps its fixed width; the pane beside it takes the rest through weight(1f).
        PaneRail(app, shell, categories.value.orEmpty(), uncategorized, reload)
        VerticalDivider()
        if (s == null) ListLoading(Modifier.weight(1f))
        else Column(Modifier.weight(1f)) {
            // The subject is bound to a value so the Folder branch can read its id.
            when (val pane = shell.positionsPane) {
                is PositionsPane.Folder -> FolderPane(app, shell, pane.id, s, categories, reload, onChanged, onOpen)
                // Both blunder panes share one composable; only the marked flag and title differ.
                PositionsPane.Errors -> BlunderPane(app, s, marked = false, reload)
                PositionsPane.Marked -> BlunderPane(app, s, marked = true, reload)
                // LearnedScreen gets the counter's value, so its own loads can follow every
                // change.
                PositionsPane.Learned -> LearnedScreen(app, reload.intValue, onChanged) { id ->
                    BrowseList.ids = listOf(id)
                    onOpen(id)
                }
            }
        }
    }
    // Closing the dialog first and then importing in the window's scope; cats are the folder names
    // left ticked and other the folder for the positions that name none.
    importing?.let { preview ->
        ImportDialog(preview, onDismiss = { importing = null }) { cats, other ->
            importing = null
            // Gets reload so the rail and the pane show the new positions afterwards.
            scope.launch { importPreview(app, preview, cats, other, reload) }
        }
    }
}

/** The panes and folders, with the folder commands for the chosen folder below. */
@Composable
private fun PaneRail(
    app: PlyGroundApp,
    shell: ShellState,
    categories: List<CategoryCount>,
    uncategorized: Int,
    reload: MutableIntState,
) {
    // Runs the folder commands, each of which bumps reload when done.
    val scope = rememberCoroutineScope()
    val pane = shell.positionsPane
    // The folder whose rename dialog is open; creating and deleting drive the other two dialogs
    // the same way.
    var naming by remember { mutableStateOf<CategoryCount?>(null) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<CategoryCount?>(null) }
    // The open folder as a listed category; null on All positions, on the blunder and Learned
    // panes and whenever no loaded folder has the open id, so the folder commands show only for a
    // real folder.
    val chosen = (pane as? PositionsPane.Folder)?.id?.let { id -> categories.firstOrNull { it.id == id } }
    Column(
        Modifier.width(220.dp).fillMaxHeight().desktopVerticalScroll().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Highlights by comparing the open pane with a Folder built from the same id.
        RailItem("All positions", null, pane == PositionsPane.Folder(null)) { shell.positionsPane = PositionsPane.Folder(null) }
        categories.forEach { c ->
            RailItem(c.name, c.count, pane == PositionsPane.Folder(c.id)) { shell.positionsPane = PositionsPane.Folder(c.id) }
        }
        // -1 is the id FolderPane reads as "positions in no folder", both for its title and for
        // the query.
        RailItem("In no folder", uncategorized, pane == PositionsPane.Folder(-1L)) { shell.positionsPane = PositionsPane.Folder(-1L) }
        // Separates the folder panes from the review panes below.
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        RailItem("New errors", null, pane == PositionsPane.Errors) { shell.positionsPane = PositionsPane.Errors }
        RailItem("New Marked", null, pane == PositionsPane.Marked) { shell.positionsPane = PositionsPane.Marked }
        RailItem("Learned", null, pane == PositionsPane.Learned) { shell.positionsPane = PositionsPane.Learned }
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        // Always available, whichever pane is open.
        FolderAction("New folder", Icons.Filled.Add) { creating = true }
        if (chosen != null) {
            FolderAction("Rename", Icons.Filled.Edit) { naming = chosen }
            // chosen is non-null only when it came from categories, so first() and last() cannot
            // fail here; Up is disabled on the first folder and Down on the last.
            FolderAction("Up", Icons.Filled.ArrowUpward, chosen != categories.first()) {
                // The reorder runs in the rail's scope and bumps reload so the new order shows.
                scope.launch { moveCategoryUp(app, chosen, reload) }
            }
            FolderAction("Down", Icons.Filled.ArrowDownward, chosen != categories.last()) {
                scope.launch { moveCategoryDown(app, chosen, reload) }
            }
            // Only opens the confirmation; nothing is deleted until Delete is pressed.
            FolderAction("Delete folder", Icons.Filled.Delete) { deleting = chosen }
        }
    }
    // NameDialog trims the name and keeps OK disabled while it is blank, so createCategory never
    // gets an empty name.
    if (creating) NameDialog("New folder", "", { creating = false }) { name ->
        creating = false
        scope.launch { createCategory(app, name, reload) }
    }
    naming?.let { c ->
        NameDialog("Rename folder", c.name, { naming = null }) { name ->
            naming = null
            // The category object captured when Rename was pressed is the one renamed, even if the
            // rail reloads meanwhile.
            scope.launch { renameCategory(app, c, name, reload) }
        }
    }
    // The pane switches to All positions before the delete runs, so the open pane never names a
    // folder that is gone.
    deleting?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete the folder “${c.name}”?") },
            text = { Text("Its positions stay in My positions.") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    shell.positionsPane = PositionsPane.Folder(null)
                    scope.launch { deleteCategory(app, c, reload) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}

/**
 * One clickable rail line; the highlight marks the open pane, and a null count shows no number
 * (used by the panes that have no count).
 */
@Composable
private fun RailItem(text: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // Takes all free width on one line, which pushes the count to the right edge.
        Text(text, Modifier.weight(1f), maxLines = 1)
        count?.let { Text("$it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/**
 * One folder's positions ([folderId] null: all of them, -1: those in no folder), sorted and filtered
 * by the settings.
 */
@Composable
private fun FolderPane(
    app: PlyGroundApp,
    shell: ShellState,
    folderId: Long?,
    s: Settings,
    categories: MutableState<List<CategoryCount>?>,
    reload: MutableIntState,
    onChanged: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // Runs sorting, filtering and the selection actions of this pane.
    val scope = rememberCoroutineScope()
    // Owned by this pane and passed both to FolderScaffold and to the undo offers.
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the folder, so switching folders drops the old list and shows loading until the new
    // one arrives.
    var all by remember(folderId) { mutableStateOf<List<SavedPosition>?>(null) }
    // Also keyed on the folder, so switching folders leaves selection mode; null means not
    // selecting, an empty set means selecting with nothing ticked.
    val selected = remember(folderId) { mutableStateOf<Set<Long>?>(null) }
    // null shows no folder dialog; true opens it for a move, false for a copy.
    var moving by remember { mutableStateOf<Boolean?>(null) }
    var analyzing by remember { mutableStateOf(false) }
    // Reloads when the folder changes and after every change bumped through reload.
    LaunchedEffect(folderId, reload.intValue) { all = app.positions.positions(folderId) }
    // The title and dialogs use this; a real folder not yet found in the loaded categories shows
    // as "Folder".
    val name = when (folderId) {
        null -> "All positions"
        -1L -> "In no folder"
        else -> categories.value?.firstOrNull { it.id == folderId }?.name ?: "Folder"
    }
    // Filtering and sorting are done in memory on every composition, from the loaded list and the
    // current settings.
    val filter = s.positionsFilter
    // The sort gets three keys: the error of the played move (null when nothing was played), the
    // quiz balance, and whether the position was ever quizzed.
    val list = all?.let { a ->
        s.positionsSort.sort(
            a.filter { passesFilter(it, filter, s) },
            { sp -> sp.played?.let { answerError(sp.position, sp.analysis, it) } },
            { it.quizBalance },
            { it.entity.quizRight + it.entity.quizWrong + it.entity.quizNeutral > 0 },
        )
    }
    // The File menu's export: the selection, else the shown positions.
    LaunchedEffect(shell.exportPositions, list != null) {
        // Keyed on the flag and on the list being loaded, so a request made while loading waits
        // and runs once the list is there; clearing the flag makes it run once.
        if (!shell.exportPositions || list == null) return@LaunchedEffect
        shell.exportPositions = false
        // In selection mode the ticked ids are exported even if none are ticked, which ends in the
        // message below rather than falling back to the shown list.
        val ids = selected.value?.toList() ?: list.map { it.id }
        if (ids.isEmpty()) showMessage("No positions to export.")
        else shareBrowserPositions(app, ids, categories)
    }
    // A snapshot of the selection, used by the actions built in this composition.
    val sel = selected.value
    FolderScaffold(
        title = name + (list?.let { " (${it.size})" } ?: ""),
        onBack = {},
        railRight = s.railRight,
        topActions = {
            FolderAction("Import…", Icons.Filled.FileUpload) {
                // A cancelled file dialog gives null and nothing happens.
                FileDialogs.open("Import positions")?.let(app::openFile)
            }
        },
        snackbar = snackbar,
        options = if (!all.isNullOrEmpty()) { {
            // The choice is written into the settings; the new settings flow back and re-sort the
            // list.
            SortChip(PositionsSort.entries, s.positionsSort, { it.label }, { scope.launch { updateSort(app, it) } }, { it.short })
            LabelFilterButton(
                keys = s.labelKeys,
                selected = filter,
                onChange = { scope.launch { updateFilters(app, it) } },
                count = { f -> all.orEmpty().count { passesFilter(it, f, s) } },
                total = all.orEmpty().size,
                quiz = true,
            )
        } } else null,
        actions = if (sel != null) { {
            // The ids of the rows now shown, after the filter and sort.
            val shown = list.orEmpty().map { it.id }.toSet()
            // True only when every shown row is ticked; an empty list never counts as all ticked,
            // so the toggle then selects the empty set.
            val allOn = shown.isNotEmpty() && sel.containsAll(shown)
            SelectionActions(sel.size, allOn, { selected.value = if (allOn) emptySet() else shown }, { selected.value = null }) {
                // Each selection action is disabled while nothing is ticked.
                val some = sel.isNotEmpty()
                FolderAction("Move to…", Icons.AutoMirrored.Filled.DriveFileMove, some) { moving = true }
                FolderAction("Copy to…", Icons.Filled.ContentCopy, some) { moving = false }
                // Offered only inside a real folder, not on All positions (null) or In no folder
                // (-1).
                if (folderId != null && folderId != -1L) FolderAction("Remove from folder", Icons.Filled.FolderOff, some) {
                    val ids = sel
                    // Selection mode ends before the work starts, so the buttons cannot act on the
                    // same ids twice.
                    selected.value = null
                    // The folder name goes in as a new state holding its current value.
                    scope.launch { categoryRemoveFromFolder(app, ids, folderId, onChanged, reload, mutableStateOf(name)) }
                }
                FolderAction("Export", Icons.Filled.FileDownload, some) {
                    scope.launch { shareBrowserPositions(app, sel.toList(), categories) }
                }
                FolderAction("Delete", Icons.Filled.Delete, some) {
                    // Copied to a list before the selection is cleared.
                    val ids = sel.toList()
                    selected.value = null
                    // The same scope is passed on so the undo in the snackbar can launch its own
                    // restore.
                    scope.launch { deleteWithUndo(app, ids, scope, snackbar, onChanged, reload) }
                }
            }
        } } else if (!list.isNullOrEmpty()) { {
            // Enters selection mode with nothing ticked.
            FolderAction("Select") { selected.value = emptySet() }
            // Outside selection mode, export covers the shown rows in their sorted order.
            FolderAction("Export", Icons.Filled.FileDownload) {
                scope.launch { shareBrowserPositions(app, list.map { it.id }, categories) }
            }
            // Offered on any folder id but null, so In no folder (-1) can be analysed again but
            // All positions cannot.
            if (folderId != null) FolderAction("Analyze again", Icons.Filled.Refresh) { analyzing = true }
        } } else null,
    ) { area ->
        val l = list
        // Lets the rows built once by CategoryItemContent read the latest settings.
        val settingsState = rememberUpdatedState(s)
        when {
            l == null -> ListLoading(area)
            // The second argument is true when positions exist but the filter hides all of them.
            l.isEmpty() -> EmptyListText("No positions here yet.", !all.isNullOrEmpty(), area)
            else -> {
                // Builds one row renderer for the list, used for each index below.
                val row = CategoryItemContent(l, l, onOpen, selected, settingsState, onChanged, scope, app, snackbar, reload)
                ScrollingLazyColumn(area) {
                    // Keyed by position id so rows keep their state when the sort or filter
                    // reorders them.
                    items(l.size, key = { l[it].id }) { i -> row(this, i) }
                }
            }
        }
    }
    // The open folder is left out of the targets.
    moving?.let { move ->
        FolderPickDialog(
            if (move) "Move to folders" else "Copy to folders",
            categories.value.orEmpty().filter { it.id != folderId },
            onDismiss = { moving = null },
        ) { targets ->
            moving = null
            // Reads the selection at the moment OK is pressed, then leaves selection mode.
            val ids = selected.value.orEmpty().toList()
            selected.value = null
            scope.launch { categoryFolderChange(move, app, ids, folderId, targets, onChanged, reload) }
        }
    }
    // Needs a folder id, since All positions has none to analyse.
    if (analyzing && folderId != null) ReanalyzeDialog(
        s, null, onDismiss = { analyzing = false }, title = "Analyze “$name” again",
    ) { r ->
        analyzing = false
        // Starts the analysis with the engine, checker and cube settings chosen in the dialog; the
        // dialog is closed first.
        FolderAnalysis.start(app, folderId, name, r.engine, r.checker, r.cube)
    }
}

/** Deletes [ids] and offers to bring them all back. */
private suspend fun deleteWithUndo(
    app: PlyGroundApp,
    ids: List<Long>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    onChanged: () -> Unit,
    reload: MutableIntState,
) {
    // Each id is removed and gives back what is needed to restore it; ids that give null are
    // dropped, so the message counts only removed positions.
    val deleted = ids.mapNotNull { app.positions.removeForUndo(it) }
    // Bumps the counter and calls onChanged, so the rail's counts and the pane both reload.
    reload.intValue++
    onChanged()
    // No snackbar appears when nothing was removed; Undo restores every removed position one by
    // one.
    if (deleted.isNotEmpty()) offerUndo(scope, snackbar, "${deleted.size} deleted.") {
        deleted.forEach { restorePosition(app, it, onChanged, reload) }
    }
}

/** New errors or New Marked: the saved blunders, sorted and filtered by the settings. */
@Composable
private fun BlunderPane(app: PlyGroundApp, s: Settings, marked: Boolean, reload: MutableIntState) {
    // Runs the sort, filter, keep and delete commands of this pane.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the flag, so switching between New errors and New Marked drops the old list.
    var blunders by remember(marked) { mutableStateOf<List<SavedBlunder>?>(null) }
    // Keyed on the sort and filter too, so a change in the settings runs the query again; here the
    // repository sorts and filters, not the pane.
    LaunchedEffect(marked, reload.intValue, s.blunderSort, s.blunderFilter) {
        blunders = app.repository.blunders(s.blunderSort, s.blunderFilter, marked)
    }
    // Also used in the undo message.
    val title = if (marked) "New Marked" else "New errors"
    FolderScaffold(
        title = title + (blunders?.let { " (${it.size})" } ?: ""),
        onBack = {},
        railRight = s.railRight,
        snackbar = snackbar,
        options = {
            SortChip(BlunderSort.entries, s.blunderSort, { it.label },
                { v -> scope.launch { app.settings.update { it.copy(blunderSort = v) } } }, { it.short })
            LabelFilterButton(
                keys = s.labelKeys,
                selected = s.blunderFilter,
                onChange = { f -> scope.launch { app.settings.update { it.copy(blunderFilter = f) } } },
            )
        },
    ) { area ->
        val b = blunders
        // Shows loading until the first query returns.
        if (b == null) ListLoading(area)
        else BlunderList(
            b,
            modifier = area,
            filtered = s.blunderFilter.isNotEmpty(),
            colors = boardColorsFor(s),
            mirrored = s.mirrorBoard,
            marked = marked,
            onKeep = { sb ->
                scope.launch {
                    // The third argument is true only when the errors sort is SPLIT; the list
                    // reloads after the blunder is kept.
                    keepBlunder(app, sb, s.errorsSort == ErrorsSort.SPLIT)
                    reload.intValue++
                }
            },
            onDelete = { sb ->
                scope.launch {
                    // Removed first, then the list reloads; the undo puts back the entity captured
                    // from the row and reloads again.
                    app.repository.removeBlunder(sb.entity.id)
                    reload.intValue++
                    offerUndo(scope, snackbar, "Deleted from $title.") {
                        app.repository.restoreBlunder(sb.entity)
                        reload.intValue++
                    }
                }
            },
        )
    }
}

/** Folders to tick as the targets of a move or copy. */
@Composable
internal fun FolderPickDialog(
    title: String,
    folders: List<CategoryCount>,
    onDismiss: () -> Unit,
    initial: Set<Long> = emptySet(),
    onDone: (Set<Long>) -> Unit,
) {
    // Starts at the initial ticks; remembered without a key, so a later change of initial is
    // ignored while the dialog is open.
    var chosen by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.desktopVerticalScroll()) {
                // The list excludes the open folder, so with a single folder there is nothing to
                // pick.
                if (folders.isEmpty()) Text("There are no other folders. Make one with New folder.")
                folders.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().toggleable(c.id in chosen, role = Role.Checkbox) {
                            // Adds or removes the folder id as the row is toggled.
                            chosen = if (it) chosen + c.id else chosen - c.id
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox has no handler of its own; the whole row takes the click
                        // through toggleable.
                        Checkbox(c.id in chosen, null)
                        Text(c.name, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDone(chosen) }, enabled = chosen.isNotEmpty() || initial.isNotEmpty()) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks for a folder name. */
@Composable
internal fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // The field starts with the current name, or empty for a new folder.
    var name by remember { mutableStateOf(initial) }
    // OK stays disabled while the name is blank and passes the name trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }) },
        confirmButton = { TextButton(onClick = { onDone(name.trim()) }, enabled = name.isNotBlank()) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * What an opened positions file holds: its folders to take (all ticked at first) and the folder
 * for the positions that name none.
 */
@Composable
private fun ImportDialog(preview: ImportPreview, onDismiss: () -> Unit, onImport: (Set<String>, String) -> Unit) {
    // Every folder named in the file starts ticked.
    var cats by remember { mutableStateOf(preview.categories.toSet()) }
    // The default folder for the positions that name none.
    var other by remember { mutableStateOf("Imported") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import ${preview.positions.size} positions") },
        text = {
            Column(Modifier.desktopVerticalScroll(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Tells how many lines of the file could not be read.
                if (preview.skipped > 0) Text("${preview.skipped} lines could not be read and are left out.")
                preview.categories.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().toggleable(c in cats, role = Role.Checkbox) {
                            // Adds or removes the folder name as the row is toggled.
                            cats = if (it) cats + c else cats - c
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(c in cats, null)
                        Text(c, Modifier.padding(start = 8.dp))
                    }
                }
                // Shown only when some positions in the file name no folder.
                if (preview.uncategorized > 0) OutlinedTextField(
                    other, { other = it }, singleLine = true,
                    label = { Text("Folder for the ${preview.uncategorized} in no folder") },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onImport(cats, other.trim()) }, enabled = preview.positions.isNotEmpty()) { Text("Import") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Saves exported positions as a text file named after [name]. */
internal fun sharePositions(name: String, text: String) {
    // The file name is the given name with ".txt" appended.
    MatFiles.share("$name.txt", text)
}
