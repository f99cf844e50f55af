/*
 * One position set: its positions in their order as rows, opened on tap or selected after a long
 * press, each with a Save to My positions action. The top bar starts the set's quiz from where the
 * last one stopped, reopens a deep dive saved with the set, renames it, and analyzes the positions
 * still without analysis in the background (SetAnalysis), showing how many are left with a Stop.
 * The selection, or the whole set, can be saved into folders of My positions.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.CategoryCount
import com.pellevan.backgammonplyground.data.PositionSetEntity
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.ScrollingLazyColumn
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.deepdive.DiveSave
import com.pellevan.backgammonplyground.ui.positions.EmptyListText
import com.pellevan.backgammonplyground.ui.positions.FolderAction
import com.pellevan.backgammonplyground.ui.positions.FolderPickDialog
import com.pellevan.backgammonplyground.ui.positions.FolderScaffold
import com.pellevan.backgammonplyground.ui.positions.ListLoading
import com.pellevan.backgammonplyground.ui.positions.NameDialog
import com.pellevan.backgammonplyground.ui.positions.PositionRow
import com.pellevan.backgammonplyground.ui.positions.SaveToPositionsDialog
import com.pellevan.backgammonplyground.ui.positions.SelectionActions
import com.pellevan.backgammonplyground.ui.positions.saveAllToPositions
import kotlinx.coroutines.launch

/** Set [setId]; [onOpenItem] opens one of its cards, [onStartQuiz] starts a quiz on it. */
@Composable
fun SetScreen(
    app: PlyGroundApp,
    setId: Long,
    onBack: () -> Unit,
    onOpenItem: (Long) -> Unit,
    onStartQuiz: (SetQuizSpec) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null until the first settings value arrives; while it is null the list shows its loading
    // state and the top-bar options stay hidden.
    val settings by app.settings.settings.collectAsState(null)
    // Holds an entry for a set only while that set is being analyzed; that entry switches the top
    // bar between the Stop row and the Analyze action.
    val progress by app.setAnalysis.progress.collectAsState()
    // Each analyzed position counts up done, which reloads the cards with their analysis.
    val analyzed by app.setAnalysis.done.collectAsState()
    // Used only as a key of the load effect below: a new value re-runs the load. It is handed to
    // reloadAfterUpdate after a rename.
    val reload = remember { mutableIntStateOf(0) }
    var set by remember { mutableStateOf<PositionSetEntity?>(null) }
    // Null means not loaded yet, which is different from an empty list, the case that shows the
    // empty-set text.
    var cards by remember { mutableStateOf<List<SavedPosition>?>(null) }
    // Null outside selection mode; an empty set means selection mode with nothing picked, which is
    // how Select enters it.
    val selected = remember { mutableStateOf<Set<Long>?>(null) }
    val saving = remember { mutableStateOf<SavedPosition?>(null) }
    // Cards waiting for a folder pick, either the selection or the whole set; any non-null value
    // opens the folder dialog.
    var savingAll by remember { mutableStateOf<List<SavedPosition>?>(null) }
    // Folder list for that dialog; it stays empty until the load started when the dialog opens has
    // finished.
    var folders by remember { mutableStateOf<List<CategoryCount>>(emptyList()) }
    var renaming by remember { mutableStateOf(false) }
    // Quiz options; they live only as long as this screen and are read when Quiz is tapped.
    var shuffle by remember { mutableStateOf(false) }
    var friend by remember { mutableStateOf(false) }
    // Re-runs when the set id changes, when reload gets a new value, or when done moves as
    // background analysis finishes a position, so new analysis shows up without leaving the
    // screen.
    LaunchedEffect(setId, reload.intValue, analyzed) {
        set = app.sets.set(setId)
        cards = app.sets.cards(setId)
    }
    val snackbar = remember { SnackbarHostState() }
    // Local copies of the delegated and MutableState values, so the null checks below smart-cast
    // inside the lambdas.
    val s = settings
    val l = cards
    val running = progress[setId]
    val sel = selected.value
    FolderScaffold(
        title = (set?.name ?: "Set") + (l?.let { " (${it.size})" } ?: ""),
        onBack = onBack,
        railRight = s?.railRight ?: true,
        topActions = {
            if (running != null) {
                Text("Analyzing: ${running.left} of ${running.total} left")
                // Passes this set's id; the row stays only while progress holds an entry for it.
                FolderAction("Stop", Icons.Filled.Stop) { app.setAnalysis.stop(setId) }
            }
        },
        snackbar = snackbar,
        options = if (s != null && !l.isNullOrEmpty()) { {
            // Options are shown only once settings are loaded and the set has at least one card,
            // so s and l are non-null in here.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(shuffle, { shuffle = !shuffle }, label = { Text("Shuffle") })
                FilterChip(friend, { friend = !friend }, label = { Text("Friend") })
            }
            FolderAction("Quiz", Icons.Filled.PlayArrow) {
                // The stored resume point for this set: where the next quiz starts and how many
                // positions it covers.
                val (start, count) = s.setQuizNextOf(setId)
                val spec = SetQuizSpec(setId, shuffle, friend, count, start)
                // Stores the next resume point from start, count and the set size in the
                // background, while the quiz opens at once with the spec built from the old
                // values.
                scope.launch { updateSetQuizNext(app, shuffle, count, l.size, start, setId) }
                onStartQuiz(spec)
            }
            // Offered only when a save exists for this set; reading it can still fail, and then a
            // message is shown instead.
            if (DiveSave.exists(setId)) FolderAction("Deep dive") {
                DeepDiveRequest.saved(setId)?.let { app.pendingDeepDive.value = it }
                    ?: showMessage("The deep dive saved with this set can't be read.")
            }
            if (running == null && l.any { it.analysis == null }) FolderAction("Analyze", Icons.Filled.Refresh) {
                // Queues only positions without analysis. The store is asked for them rather than
                // the loaded cards.
                scope.launch { app.setAnalysis.add(setId, app.sets.positionIds(setId, unanalyzed = true)) }
            }
            FolderAction("Rename", Icons.Filled.Edit) { renaming = true }
        } } else null,
        actions = if (sel != null) { {
            val shown = l.orEmpty().map { it.id }.toSet()
            // With cards 1, 2 and 3 and sel {1, 2, 3}, allOn is true and the toggle clears to an
            // empty selection; otherwise it selects all three. An empty list never counts as all
            // on.
            val allOn = shown.isNotEmpty() && sel.containsAll(shown)
            SelectionActions(sel.size, allOn, { selected.value = if (allOn) emptySet() else shown }, { selected.value = null }) {
                FolderAction("Save to My positions", Icons.Filled.Folder, sel.isNotEmpty()) {
                    // Filters over the list, so the cards keep list order, not the order they were
                    // picked in.
                    savingAll = l.orEmpty().filter { it.id in sel }
                }
            }
        } } else if (!l.isNullOrEmpty()) { {
            // An empty set, not null, enters selection mode with nothing picked.
            FolderAction("Select") { selected.value = emptySet() }
            FolderAction("Save all to My positions", Icons.Filled.Folder) { savingAll = l }
        } } else null,
    ) { area ->
        when {
            // Waits for both cards and settings, since each row needs the settings to draw.
            l == null || s == null -> ListLoading(area)
            l.isEmpty() -> EmptyListText("This set holds no positions.", false, area)
            else -> ScrollingLazyColumn(area) {
                // Rows are keyed by card id, so row state follows its card when the list reloads.
                items(l.size, key = { l[it].id }) { i ->
                    val p = l[i]
                    PositionRow(
                        p = p,
                        settings = s,
                        selected = sel?.contains(p.id),
                        onToggle = SelectPositionAction(sel, p, selected),
                        onRowClick = OpenPositionAction(sel, l, onOpenItem, p, selected),
                        actions = { SaveToMyPositionsAction(p, saving) },
                    )
                }
            }
        }
    }
    // Dialog for one row's save; the position's labels and played moves go along, with the set's
    // name, or "Set" before it loads.
    saving.value?.let { p ->
        SaveToPositionsDialog(app, p.position, set?.name ?: "Set", p.labels, p.played, { showMessage("Saved to My positions.") }) {
            saving.value = null
        }
    }
    savingAll?.let { list ->
        LaunchedEffect(Unit) { folders = app.positions.categories() }
        FolderPickDialog("Save ${list.size} to folders", folders, { savingAll = null }) { ids ->
            savingAll = null
            // Picking closes the dialog and leaves selection mode before the save. The save runs
            // on the screen scope with the captured list.
            selected.value = null
            scope.launch {
                saveAllToPositions(list, app, set?.name ?: "Set", ids)
                // The message appears only after saveAllToPositions has returned.
                showMessage("Saved ${list.size} to My positions.")
            }
        }
    }
    // Needs a loaded set, so the dialog starts from its current name.
    if (renaming) set?.let { current ->
        NameDialog("Rename set", current.name, { renaming = false }) { name ->
            renaming = false
            // Saves a copy with the new name. The local set is not changed here; the new value
            // comes back through reload and the load effect.
            scope.launch { reloadAfterUpdate(app, current.copy(name = name), reload) }
        }
    }
}

/** Toggles [p] in the active selection [sel]. */
internal fun toggleSelection(sel: Set<Long>, p: SavedPosition, selected: MutableState<Set<Long>?>) {
    // Removes the id if present, adds it if absent: sel {4, 7} with p.id 7 gives {4}.
    selected.value = if (p.id in sel) sel - p.id else sel + p.id
}
