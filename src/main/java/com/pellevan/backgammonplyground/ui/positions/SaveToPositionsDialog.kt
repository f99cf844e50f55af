/*
 * Asks for the folders and a note before a position goes into My positions. The folders come from
 * the positions repository; a typed name picks a folder of that name or creates one. Saving hands
 * the position to saveToPositions, which analyzes it afterwards when no analysis is given.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.CategoryCount
import com.pellevan.backgammonplyground.ui.components.desktopVerticalScroll
import kotlinx.coroutines.launch

/** Save [position] to My positions under the folders and note picked here, with [analysis] when
 *  given; [onSaved] runs once it is stored, then the dialog closes. */
@Composable
fun SaveToPositionsDialog(
    app: PlyGroundApp,
    position: StudyPosition,
    source: String,
    labels: Set<String>,
    played: MyAnswer?,
    onSaved: () -> Unit,
    analysis: PositionAnalysis? = null,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val cats = remember { mutableStateOf<List<CategoryCount>>(emptyList()) }
    val chosen = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val newName = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { cats.value = app.positions.categories() }
    val save: (Set<Long>, String) -> Unit = { ids, text ->
        scope.launch {
            saveToPositions(app, position, source, text, ids, analysis, labels, played, onSaved)
            onDismiss()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save to My positions") },
        text = {
            Column(Modifier.desktopVerticalScroll()) {
                cats.value.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().toggleable(c.id in chosen.value, role = Role.Checkbox) {
                            chosen.value = if (it) chosen.value + c.id else chosen.value - c.id
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(c.id in chosen.value, onCheckedChange = null)
                        Text(c.name, Modifier.padding(start = 8.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(newName.value, { newName.value = it }, Modifier.weight(1f),
                        label = { Text("New folder") }, singleLine = true)
                    TextButton(
                        onClick = { scope.launch { CategoriesDialogPickCategory(app, newName.value.trim(), cats, chosen, newName)(this) } },
                        enabled = newName.value.isNotBlank(),
                    ) { Text("Add") }
                }
                OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Note") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // A name typed but not added yet is taken as a folder too.
                if (newName.value.isBlank()) save(chosen.value, note.value)
                else scope.launch { CategoriesDialogSubmit(app, newName.value.trim(), save, newName, chosen, note)(this) }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
