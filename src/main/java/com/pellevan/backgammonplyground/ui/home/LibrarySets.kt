/*
 * The Match Library's Sets: one row per saved set of positions (sets from an ID list or a deep
 * dive's "Save as set"), with its name, position count, date and, when it came from a match, the
 * players. A click opens the set on the main window; Delete… asks first.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SetCount
import com.pellevan.backgammonplyground.ui.deepdive.DiveSave
import com.pellevan.backgammonplyground.ui.shell.ShellState
import java.util.Date
import kotlinx.coroutines.launch

/** The saved sets, newest as the repository gives them; a row opens `sets/{id}`. */
@Composable
internal fun LibrarySets(app: PlyGroundApp, shell: ShellState, modifier: Modifier) {
    // This scope belongs to the composition, so a delete launched from the dialog is cancelled if
    // the Sets view leaves the screen before the repository calls return.
    val scope = rememberCoroutineScope()
    // The list starts empty and is filled by the effect below, so the header reads "0 sets" and no
    // rows show until the repository answers.
    var sets by remember { mutableStateOf<List<SetCount>>(emptyList()) }
    var toDelete by remember { mutableStateOf<SetCount?>(null) }
    // Keyed on Unit, this effect reads the sets once each time the view enters composition; after
    // a delete the list is read again by the delete's own coroutine, not by this effect.
    LaunchedEffect(Unit) { sets = app.sets.sets() }
    Column(modifier) {
        // Only a count of exactly one takes the singular: 0 gives "0 sets", 1 gives "1 set" and 3
        // gives "3 sets".
        Text(
            if (sets.size == 1) "1 set" else "${sets.size} sets",
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider()
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by set id, so when the list is replaced after a delete each remaining
            // row keeps its own state.
            items(sets, key = { it.id }) { s ->
                Row(
                    Modifier.fillMaxWidth().clickable { shell.open("sets/${s.id}") }.padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Fixed column widths keep the count, players and date columns lined up from
                    // row to row, whatever the name's length.
                    Text(if (s.count == 1) "1 position" else "${s.count} positions", Modifier.width(110.dp))
                    Text(
                        if (s.fromMatch) "${s.bottomName} – ${s.topName}" else "",
                        Modifier.width(220.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The date column takes its width from the Match Library's DATE column; the
                    // `!!` throws if that column has no width.
                    Text(dateFormat.format(Date(s.createdAt)), Modifier.width(LibraryColumn.DATE.width!!.dp), maxLines = 1)
                    // The button only records which set was asked about; nothing is deleted until
                    // the dialog is confirmed.
                    TextButton({ toDelete = s }) { Text("Delete…") }
                }
            }
        }
    }
    // The dialog shows while toDelete holds a set; confirming, cancelling and dismissing all set
    // it back to null.
    toDelete?.let { s ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete this set?") },
            text = { Text("“${s.name}” and its ${s.count} positions leave the library. This cannot be undone.") },
            confirmButton = {
                TextButton({
                    // The dialog closes at once; the lambda has already captured s, so the
                    // coroutine still knows which set to delete.
                    toDelete = null
                    // The steps run in order: the repository's set, then the DiveSave data under
                    // the same id, then a fresh read so the row disappears. If an earlier step
                    // throws, the later ones do not run.
                    scope.launch { app.sets.delete(s.id); DiveSave.delete(s.id); sets = app.sets.sets() }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton({ toDelete = null }) { Text("Cancel") } },
        )
    }
}
