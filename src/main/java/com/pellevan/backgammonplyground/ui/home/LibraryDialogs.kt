/*
 * Shows the confirmation dialogs used before importing match text, either for one parsed match or
 * for several match files at once (the quick test of whether raw text looks like a match is in
 * LooksLikeMatch.kt).
 * Each dialog keeps the player choice and a both-players toggle in Compose state. It passes these
 * state holders to the helper composables that draw the buttons and body, and the confirm button
 * reports the choices through onImport.
 *
 * Also the library's other dialogs: the filter dialog, whose groups each read their ticked set from
 * one shared MutableState and send every edit to the parent at once, and the dialog that adds a
 * match's saved errors to My positions.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.LibraryKind
import com.pellevan.backgammonplyground.data.LibraryOutcome
import com.pellevan.backgammonplyground.data.LibraryPeriod
import com.pellevan.backgammonplyground.data.LibrarySort
import com.pellevan.backgammonplyground.data.LibraryView
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.ChipGapH
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        confirmButton = { matchImportConfirm(onImport, you, both) },
        dismissButton = { matchImportCancel(onDismiss) },
        title = { Text("Import match") },
        text = { MatchImportDialogContent(fileName, r, match, analyzed, you, both) },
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
        confirmButton = { matchesImportConfirm(onImport, name, both) },
        dismissButton = { matchImportCancel(onDismiss) },
        title = { Text("Import matches") },
        text = { MatchesImportDialogContent(files, totalGames, names, analyzedFiles, name, both) },
    )
}

/**
 * Body of the single-match import dialog: the file name, the match summary, which of the match's
 * players is the user, and whether only their decisions or all of them are added to New errors.
 * [you] is an index into match.names, starting at the first name; it reaches onImport unchanged.
 * [analyzed] picks which explanation the closing text gives.
 */
@Composable
private fun MatchImportDialogContent(
    fileName: String?,
    r: MatchRules,
    match: MatImport.ParsedMatch,
    analyzed: Boolean,
    you: MutableIntState,
    both: MutableState<Boolean>,
) {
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
                    .clickable { selectYouRow(i, you) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = matchImportYou(you) == i, onClick = { selectYouRadio(i, you) })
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
                selected = !matchImportBoth(both),
                onClick = { both.value = false },
                label = {
                    Text(
                        "Your decisions",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                },
            )
            FilterChip(
                selected = matchImportBoth(both),
                onClick = { both.value = true },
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
}

private fun matchImportYou(you: MutableIntState): Int = you.intValue

private fun setMatchImportYou(you: MutableIntState, value: Int) {
    you.intValue = value
}

private fun matchImportBoth(both: MutableState<Boolean>): Boolean = both.value

private fun matchesImportBoth(both: MutableState<Boolean>): Boolean = both.value

private fun setMatchesImportBoth(both: MutableState<Boolean>, value: Boolean) {
    both.value = value
}

@Composable
private fun matchImportConfirm(
    onImport: (Int, Boolean) -> Unit,
    you: MutableIntState,
    both: MutableState<Boolean>,
) {
    // The lambda is remembered against all three parameters and rebuilt only when one of them is
    // replaced. Because it reads the holders at click time, a change to their values does not need
    // a new lambda.
    TextButton(onClick = remember(onImport, you, both) {
        { onImport(matchImportYou(you), matchImportBoth(both)) }
    }) { Text("Import") }
}

@Composable
private fun matchImportCancel(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

/**
 * Tapping the row and tapping its radio both write the same state, so either one selects i in the
 * same way.
 */
private fun selectYouRow(i: Int, you: MutableIntState) {
    setMatchImportYou(you, i)
}

private fun selectYouRadio(i: Int, you: MutableIntState) {
    setMatchImportYou(you, i)
}

@Composable
private fun matchesImportConfirm(
    onImport: (String, Boolean) -> Unit,
    name: MutableState<String>,
    both: MutableState<Boolean>,
) {
    // Reads both holders at click time, so the latest choice is passed on.
    TextButton(onClick = { onImport(name.value, matchesImportBoth(both)) }) { Text("Import") }
}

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
                selected = !bothState.value, onClick = { setMatchesImportBoth(bothState, false) },
                modifier = Modifier.weight(1f),
                label = { Column {
                    Text("Only your mistakes", style = MaterialTheme.typography.labelMedium)
                    Text("clean boards in your personal best-move tips;\nmissed cube calls and big blunders in Cube & race tips",
                        style = MaterialTheme.typography.labelSmall)
                } },
            )
            FilterChip(
                selected = bothState.value, onClick = { setMatchesImportBoth(bothState, true) },
                modifier = Modifier.weight(1f),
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
        // Each file appears on its own line by its name; an empty list leaves this text blank.
        Text(
            files.joinToString("\n") { it.name },
            style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Asks whether to add this match's errors to My positions, showing how many of them are
 * checker-play errors and how many are cube errors.
 */
@Composable
fun AddErrorsDialog(
    app: PlyGroundApp,
    errors: List<SavedBlunder>,
    onDismiss: () -> Unit,
    onAdded: () -> Unit,
) {
    // the cube errors among them (those tagged CUBE)
    val cubeCount = errors.count { it.labels.contains("CUBE") }
    // the other errors (checker play)
    val checkerCount = errors.size - cubeCount
    // Total used in the title; for example, 5 errors with 2 labelled CUBE give the title "Add 5
    // error(s)" and the text "3 checker-play error(s), 2 cube error(s)".
    val n = errors.size
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                // addErrors closes the dialog at once; onAdded runs once the errors are filed.
                addErrors(onDismiss, app, errors, onAdded, false)
            }) { Text("Add") }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Cancel") }
        },
        title = { Text("Add $n error(s) to My positions?") },
        text = { Text("$checkerCount checker-play error(s), $cubeCount cube error(s)") },
    )
}

/** Closes the dialog, files [errors] in My positions (or in Checker and Cube when [split]),
 *  removes them from the error list and reports how many were added. */
private fun addErrors(
    onDismiss: () -> Unit,
    app: PlyGroundApp,
    errors: List<SavedBlunder>,
    onAdded: () -> Unit,
    split: Boolean,
) {
    // The dialog closes before the background work starts, not after it finishes.
    onDismiss()
    app.appScope.launch {
        val jacoby: suspend (Long?) -> Boolean = { matchId -> matchId?.let { isJacobyEnabled(app, it) } ?: true }
        // The result counts only newly added positions. For example, three errors that are all
        // already filed give 0, which selects the "already there" message.
        val added = app.positions.fileErrors(errors, split, jacoby)
        val message = if (added == 0) "All of them were already there."
        else if (split) "Added $added to Checker and Cube." else "Added $added to My positions."
        // The errors are removed from the list whether or not any were added, so errors that were
        // already filed still leave the list.
        app.repository.removeBlunders(errors.map { it.entity.id })
        // The message and onAdded run on the main dispatcher, not on the app scope's thread.
        withContext(Dispatchers.Main) {
            showMessage(message)
            onAdded()
        }
    }
}

/** Filter dialog for the library list. Every tick goes to the parent through onChange at once,
 *  so closing the dialog (Done) has nothing extra to apply. */
@Composable
fun LibraryFilterDialog(
    all: List<MatchEntity>,
    filter: LibraryFilter,
    onChange: (LibraryFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    val f = remember { mutableStateOf(filter) }
    // Only lengths and opponents present in the library are offered.
    val lengths = remember(all) { all.map { it.length }.filter { it > 0 }.distinct().sorted() }
    val opponents = remember(all) { all.map { Opponent.name(it.cpuLevel) }.distinct().sorted() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Filter matches", fontWeight = FontWeight.SemiBold) },
        text = { LibraryFilterDialogContent(all, onChange, lengths, opponents, f) },
        confirmButton = { TextButton(onDismiss) { Text("Done") } },
        dismissButton = { ClearFilterButton(onChange, f) },
    )
}

// Content of the library filter dialog: a scrollable column with a match count
// followed by one group of tickable options per filter.
@Composable
private fun LibraryFilterDialogContent(
    all: List<MatchEntity>,
    onChange: (LibraryFilter) -> Unit,
    lengths: List<Int>,
    opponents: List<String>,
    filterState: MutableState<LibraryFilter>,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        // Only the size of this list is used, so the NEWEST sort does not change the count; e.g.
        // 12 of 40 when three filters narrow the library.
        val cumulative = LibraryView.list(all, filterState.value, LibrarySort.NEWEST)
        Text(
            "${cumulative.size} of ${all.size} matches. Within a group any of the " +
                "ticked, across groups all of them.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Options come from every LibraryOutcome entry, so a result is offered even when no match
        // has it.
        filterGroup(
            "Result", LibraryOutcome.entries, filterState.value.outcomes,
            name = ::outcomeLabel,
            onToggle = { onOutcomeToggled(filterState, onChange, it) },
        )

        filterGroup(
            "Kind", LibraryKind.entries, filterState.value.kinds,
            name = ::kindLabel,
            onToggle = { onKindToggled(filterState, onChange, it) },
        )

        // Unlike the enum-backed groups, lengths and opponents come from the caller.
        filterGroup(
            "Match length", lengths, filterState.value.lengths,
            name = ::lengthLabel,
            onToggle = { onLengthToggled(filterState, onChange, it) },
        )

        // My PR grade: fixed bands, always offered.
        filterGroup(
            "My PR grade", LibraryView.GRADES, filterState.value.grades,
            name = ::gradeLabel,
            onToggle = { onGradeToggled(filterState, onChange, it) },
        )

        filterGroup(
            "Opponent", opponents, filterState.value.opponents,
            name = ::opponentLabel,
            onToggle = { onOpponentToggled(filterState, onChange, it) },
        )

        // Favourites: an on/off toggle rendered as a 1-item group so it shares
        // the treatment. Selected ≡ favourites = true (no "not favourite" state).
        filterGroup(
            "Favourites", listOf(true), if (filterState.value.favourites) setOf(true) else emptySet(),
            name = ::favouritesLabel,
            onToggle = { onFavouritesToggled(filterState, onChange, it) },
        )

        // analyzed is nullable: null ticks neither option, true or false ticks exactly one, so at
        // most one of the two shows selected.
        filterGroup(
            "Analysis", listOf(true, false), setOfNotNull(filterState.value.analyzed),
            name = ::analyzedLabel,
            onToggle = { onAnalyzedToggled(filterState, onChange, it) },
        )

        // The current period is passed as a one-element set, so this group always shows a single
        // choice rather than several.
        filterGroup(
            "Played", LibraryPeriod.entries.toList(), setOf(filterState.value.period),
            name = ::periodLabel,
            onToggle = { onPeriodSelected(filterState, onChange, it) },
        )
    }
}

@Composable
private fun ClearFilterButton(
    onChange: (LibraryFilter) -> Unit,
    f: MutableState<LibraryFilter>,
) {
    // Passes LibraryFilter.NONE to set in one call, so no field is cleared on its own and the last
    // edit is not left half-applied.
    TextButton(
        onClick = {
            setFilter(onChange, f, LibraryFilter.NONE)
        },
        content = clearFilterLabel,
    )
}

private fun outcomeLabel(outcome: LibraryOutcome): String = outcome.label

/**
 * Reads f.value when the click happens, not when the lambda was built, so two edits in a row each
 * start from the latest filter; copy keeps every other field unchanged.
 */
private fun onOutcomeToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    outcome: LibraryOutcome,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            outcomes = f.value.outcomes.toggled(outcome),
        ),
    )
}

private fun kindLabel(kind: LibraryKind): String = kind.label

private fun onKindToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    kind: LibraryKind,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            kinds = f.value.kinds.toggled(kind),
        ),
    )
}

/**
 * For example, a length of 7 gives "7-pt".
 */
private fun lengthLabel(length: Int): String = "$length-pt"

private fun onLengthToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    length: Int,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            lengths = f.value.lengths.toggled(length),
        ),
    )
}

private fun gradeLabel(grade: String): String = grade

private fun onGradeToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    grade: String,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            grades = f.value.grades.toggled(grade),
        ),
    )
}

private fun opponentLabel(opponent: String): String = opponent

private fun onOpponentToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    opponent: String,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            opponents = f.value.opponents.toggled(opponent),
        ),
    )
}

/** "★" is U+2605 BLACK STAR. */
private fun favouritesLabel(checked: Boolean): String = "★ Favourites only"

/**
 * The new value is the negation of the stored flag, so two calls in a row restore the starting
 * state.
 */
private fun onFavouritesToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    checked: Boolean,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            favourites = !f.value.favourites,
        ),
    )
}

/**
 * A when over a Boolean that covers true and false is exhaustive, so no else branch is needed.
 */
private fun analyzedLabel(analyzed: Boolean): String = when (analyzed) {
    true  -> "Analyzed"
    false -> "Not analyzed"
}

// Choosing the already selected value clears the analysis filter.
private fun onAnalyzedToggled(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    analyzed: Boolean,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            analyzed = when (f.value.analyzed) {
                // Worked cases: stored null and choosing false gives false; stored true and
                // choosing false gives false directly, without passing through null.
                analyzed -> null
                else     -> analyzed
            },
        ),
    )
}

private fun periodLabel(period: LibraryPeriod): String = period.label

/**
 * Unlike the toggles, choosing the period that is already set leaves it set.
 */
private fun onPeriodSelected(
    f: MutableState<LibraryFilter>,
    onChange: (LibraryFilter) -> Unit,
    period: LibraryPeriod,
) {
    setFilter(
        onChange,
        f,
        f.value.copy(
            period = period,
        ),
    )
}

/** Label of the dialog's clear button. */
private val clearFilterLabel: @Composable RowScope.() -> Unit = { Text("Clear filter") }

private fun currentFilter(f: MutableState<LibraryFilter>): LibraryFilter = f.value

private fun setCurrentFilter(f: MutableState<LibraryFilter>, filter: LibraryFilter) {
    f.value = filter
}

/** Stores [n] as the dialog's filter and passes it on. */
private fun setFilter(
    onChange: (LibraryFilter) -> Unit,
    f: MutableState<LibraryFilter>,
    n: LibraryFilter,
) {
    // The local state is set first, so the dialog's own copy already matches what onChange
    // receives.
    setCurrentFilter(f, n)
    onChange(n)
}

/** A titled row of toggle pills; nothing is shown when there are no options. */
@Composable
private fun <T> filterGroup(
    title: String,
    options: List<T>,
    ticked: Set<T>,
    name: (T) -> String,
    onToggle: (T) -> Unit,
) {
    // Returning before the title means an empty group leaves no heading behind.
    if (options.isEmpty()) return
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 8.dp),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Passing this FlowRow scope lets the pills be laid out inside this row.
        FilterChipGroup(options, ticked, onToggle, name)
    }
}

/** This set with [o] removed if it is in it, added otherwise. */
private fun <T> Set<T>.toggled(o: T): Set<T> = if (contains(o)) this - o else this + o

// A row of filter chips, one per option, that reports toggles through a callback
// and labels each chip with its name.
@Composable
private fun <T> FlowRowScope.FilterChipGroup(
    options: List<T>,
    ticked: Set<T>,
    onToggle: (T) -> Unit,
    name: (T) -> String,
) {
    // Chips follow the order of options, and a repeated option gets its own chip with the same
    // selected state.
    for (option in options) {
        val isTicked = option in ticked
        // Keying remember on onToggle and option keeps the same click lambda across recompositions
        // until one of them changes.
        val onClick = remember(onToggle, option) { { onToggle(option) } }
        FilterChip(
            selected = isTicked,
            onClick = onClick,
            label = { Text(name(option)) },
        )
    }
}
