/*
 * Builds the quiz setup screen, where the user picks folders, a label filter, a question count, an
 * order and a friend mode, and Start passes all of them to onStart as a QuizSpec. Folder counts
 * and the total load once from app.positions. The selected folders' positions load into a pool
 * whenever the folder set changes. The match count is then worked out locally from that pool
 * whenever the pool, filter or settings change. The user's choices survive recreation through
 * rememberSaveable, and the quick-quiz chips write and read the same QuizSpec shape through
 * app.settings.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.QuizFilter
import com.pellevan.backgammonplyground.data.CategoryCount
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.ui.components.DesktopBar
import com.pellevan.backgammonplyground.ui.components.LabelFilterButton
import com.pellevan.backgammonplyground.ui.components.ChipGapH
import com.pellevan.backgammonplyground.ui.components.ChipGapV
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import kotlinx.coroutines.launch

/** The positions in [folders], or all saved positions when no folder is chosen. */
suspend fun quizPositions(app: PlyGroundApp, folders: List<Long>): List<SavedPosition> =
    if (folders.isEmpty()) app.positions.positions(null) else app.positions.positionsIn(folders)

/** The quiz menu: folders, label filter, question count, order, quiz a friend, game quiz and quick quiz. */
@Composable
fun QuizMenuScreen(
    app: PlyGroundApp,
    preselected: List<Long>,
    preFilter: Set<String> = emptySet(),
    onGameQuiz: () -> Unit = {},
    onStats: () -> Unit = {},
    onStart: (QuizSpec) -> Unit,
) {
    // Null until the settings flow emits; the body shows a spinner until both this and categories
    // are loaded.
    val settings by app.settings.settings.collectAsState(null)
    var categories by remember { mutableStateOf<List<CategoryCount>?>(null) }
    var uncategorized by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    // An empty set means all positions, as quizPositions shows, and -1L stands for positions in no
    // folder.
    var folders by rememberSaveable { mutableStateOf(preselected.toSet()) }
    var filter by rememberSaveable { mutableStateOf(preFilter) }
    // Zero means no cap, the "All" chip, which the asked count below depends on.
    var limit by rememberSaveable { mutableIntStateOf(10) }
    var order by rememberSaveable { mutableStateOf(QuizOrder.RANDOM) }
    var friend by rememberSaveable { mutableStateOf(false) }
    // Held only in memory, so it clears when the screen is recreated, unlike the choices above.
    var savedNote by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The selection's positions stay loaded; the match count and the
    // label-button previews are recomputed locally from them.
    var matching by remember { mutableStateOf<Int?>(null) }
    var pool by remember { mutableStateOf(emptyList<SavedPosition>()) }

    // Keyed on Unit, so it runs once when the screen enters composition; total is the size of the
    // full list of positions.
    LaunchedEffect(Unit) {
        categories = app.positions.categories()
        uncategorized = app.positions.uncategorizedCount()
        total = app.positions.positions(null).size
    }

    // Every folder toggle reloads the pool. When the set is empty, quizPositions returns every
    // saved position.
    LaunchedEffect(folders) { pool = quizPositions(app, folders.toList()) }
    val s = settings
    // The pool is already narrowed to the chosen folders, so each filter change only re-runs pick
    // over it without a reload; matching stays null until settings arrive.
    LaunchedEffect(pool, filter, s) {
        s?.let { matching = QuizSpec(folders.toList(), filter).pick(pool, it).size }
    }

    Scaffold(
        topBar = {
            DesktopBar({ Text("Quiz") }) {
                IconButton(onStats) { Icon(Icons.Default.BarChart, "Stats") }
                // Start is disabled while the count is unknown or zero.
                Button(
                    onClick = { onStart(QuizSpec(folders.toList(), filter, limit, order, friend)) },
                    modifier = Modifier.padding(end = 8.dp),
                    enabled = (matching ?: 0) > 0,
                ) { Text("Start") }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().desktopVerticalScroll().padding(16.dp)) {
            val cats = categories
            // return@Column leaves only this lambda, so nothing below is drawn while loading; past
            // it, cats and s are smart-cast to non-null.
            if (cats == null || s == null) { CircularProgressIndicator(); return@Column }

            Text("Folders", style = MaterialTheme.typography.titleMedium)
            // Clearing the set selects every position; this row is checked only while no folder is
            // chosen.
            FolderRow("All positions", total, folders.isEmpty()) { folders = emptySet() }
            // Empty folders get no row.
            for (c in cats.filter { it.count > 0 }) {
                FolderRow(c.name, c.count, c.id in folders) {
                    // Toggles one folder; for example {3} with 3 clicked becomes {}, which then
                    // reads as All positions.
                    folders = if (c.id in folders) folders - c.id else folders + c.id
                }
            }
            // The row appears only if some position has no folder; it toggles the -1L marker the
            // same way, where folders - -1L removes minus one.
            if (uncategorized > 0) {
                FolderRow("No folder", uncategorized, -1L in folders) {
                    folders = if (-1L in folders) folders - -1L else folders + -1L
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Labels", style = MaterialTheme.typography.titleMedium)
            Text(
                "Only the positions with these labels and quiz answers: within a group any of them, across groups all of them.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // previewCount runs passesFilter over the in-memory pool for a candidate filter, so
            // the button can show counts against pool.size without querying storage.
            LabelFilterButton(
                keys = s.labelKeys,
                selected = filter,
                onChange = { filter = it },
                modifier = Modifier.padding(top = 4.dp),
                quiz = true,
                count = { f -> pool.count { passesFilter(it, f, s) } },
                total = pool.size,
            )
            // The folder-name line appears only when visible returns labels for the current
            // filter.
            val active = s.visible(filter)
            if (active.isNotEmpty()) {
                Text(Labels.folderName(active), style = MaterialTheme.typography.bodySmall)
            }
            // The filter text is shown only when it is not empty.
            QuizFilter.text(filter).takeIf { it.isNotEmpty() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(12.dp))
            Text("Questions", style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(ChipGapH),
                verticalArrangement = Arrangement.spacedBy(ChipGapV),
            ) {
                // Each pair is a limit value and its chip label; 0 is shown as All.
                listOf(10 to "10", 20 to "20", 30 to "30", 0 to "All").forEach { (n, label) ->
                    FilterChip(selected = limit == n, onClick = { limit = n }, label = { Text(label) })
                }
            }

            Text("Order", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(ChipGapH),
                verticalArrangement = Arrangement.spacedBy(ChipGapV),
            ) {
                // One chip per QuizOrder entry, in declaration order, with the chip showing each
                // entry's own label.
                QuizOrder.entries.forEach { o ->
                    FilterChip(
                        selected = order == o,
                        onClick = { order = o },
                        label = { Text(o.label) },
                    )
                }
            }

            // The whole row toggles friend mode, and the Switch sets it directly, so both paths
            // change the same state.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { friend = !friend }
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Quiz a friend", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Nothing is saved: no right or missed counts, last answers, trends or moves to Learned.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(friend, { friend = it })
            }

            Text("Game quiz", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
            Text(
                "The decisions of a saved match instead of My positions: " +
                    "its errors, its close decisions, either player's.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // onGameQuiz defaults to doing nothing, so the chip only navigates when a caller
            // supplies it.
            AssistChip(onClick = onGameQuiz, label = {
                Text("Browse saved games to quiz from")
            })

            Text(
                "Quick quiz",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Study → Quick quiz starts the quiz saved here (until you save one: " +
                    "all positions, 10, random).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(ChipGapH),
                verticalArrangement = Arrangement.spacedBy(ChipGapV),
            ) {
                // The saved spec has no friend argument, so friend mode is never part of the quick
                // quiz. The note appears at once, before the launched save completes.
                AssistChip(onClick = {
                    val spec = QuizSpec(folders.toList(), filter, limit, order)
                    scope.launch { saveQuizSpec(app, spec) }
                    savedNote = "Saved as the quick quiz."
                }, label = { Text("Save current settings as the quick quiz") })
                // Loads QuizSpec.quick(s) into the editable state. Folder ids are kept only if
                // they are a loaded category or -1L. For example, saved {2, 7} with only 2 known
                // becomes {2}. If none survive, the empty set means all positions.
                AssistChip(onClick = {
                    val q = QuizSpec.quick(s)
                    // Keep only the folders that are known here.
                    val known = cats.map { it.id }.toSet() + -1L
                    folders = q.folders.filter { it in known }.toSet()
                    filter = q.filter
                    limit = q.limit
                    order = q.order
                    savedNote = if (s.quickQuiz.isBlank())
                        "No quick quiz saved yet: the default is loaded." else "Quick quiz loaded."
                }, label = { Text("Load the quick quiz") })
            }
            savedNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

            Spacer(Modifier.height(12.dp))
            val n = matching
            // asked is the smaller of limit and n when a limit is set, and n when limit is 0. For
            // example, n = 25 with limit 10 gives 10, and with limit 30 it gives 25.
            val asked = n?.let { if (limit > 0) minOf(limit, it) else it }
            Text(
                when {
                    // Empty text while the count is still unknown.
                    n == null -> ""
                    n == 0 -> "No positions match."
                    // When every match is asked, only the count is shown. n = 1 gives "1 position
                    // matches.", and n = 25 with limit 30 gives "25 positions match.". With limit
                    // 10 it falls through to "25 positions match; the quiz asks 10."
                    asked == n ->
                        "$n position${if (n == 1) "" else "s"} match${if (n == 1) "es" else ""}."
                    else -> "$n positions match; the quiz asks $asked."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One checkable folder line showing its name and count, where clicking anywhere on the row calls
 * onClick.
 */
@Composable
private fun FolderRow(name: String, count: Int, checked: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // With onCheckedChange null the checkbox takes no clicks of its own, so the row's
        // clickable is the only toggle and one tap never fires twice.
        Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.padding(8.dp))
        Text("$name ($count)")
    }
}
