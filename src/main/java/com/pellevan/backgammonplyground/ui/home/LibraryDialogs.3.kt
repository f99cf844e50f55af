/*
 * Helpers for the library dialogs: thin getters and setters over Compose state holders, a titled
 * group of toggle pills, the Import and Cancel buttons of the match import dialog, and addErrors,
 * which files saved errors as positions in the background. The buttons read the state holders only
 * when clicked, so they see the latest values. addErrors closes the dialog first, does the
 * repository work on the app scope, then switches to the main thread for the message and the
 * callback.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.SavedBlunder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun matchesImportBoth(both: MutableState<Boolean>): Boolean = both.value

private fun setMatchesImportBoth(both: MutableState<Boolean>, value: Boolean) {
    both.value = value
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
        val jacoby: suspend (Long) -> Boolean = { matchId -> app.repository.isJacobyMatch(matchId) }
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
        filterGroupContent(options, ticked, onToggle, name, this)
    }
}

/** This set with [o] removed if it is in it, added otherwise. */
private fun <T> Set<T>.toggled(o: T): Set<T> = if (contains(o)) this - o else this + o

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
