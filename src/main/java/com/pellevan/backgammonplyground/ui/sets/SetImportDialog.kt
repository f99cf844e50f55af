/*
 * Takes the set waiting in app.pendingSet: reads its position IDs (PositionSeries.read) and asks for
 * the set's name, whether it comes from a match (then with the two players' names) and whether to
 * analyze it in the background, then creates it through saveImportSet and opens it. The same IDs
 * can go into My positions instead, as a positions file. Either way, or on Cancel, the pending set
 * is cleared.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PendingSet
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.PositionSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the import dialog while a set is pending. [onOpenSet] opens the created set;
 * [onToPositions] shows My positions, which takes the IDs as a positions file.
 */
@Composable
fun PendingSetImport(app: PlyGroundApp, onOpenSet: (Long) -> Unit, onToPositions: () -> Unit) {
    val pending by app.pendingSet.collectAsState()
    // The set is saved after the dialog has closed, so the save runs in this scope, not the dialog's.
    val scope = rememberCoroutineScope()
    pending?.let { p -> SetImportDialog(app, p, scope, onOpenSet, onToPositions) }
}

@Composable
private fun SetImportDialog(
    app: PlyGroundApp, pending: PendingSet, scope: CoroutineScope, onOpenSet: (Long) -> Unit, onToPositions: () -> Unit,
) {
    val preview = remember(pending) { PositionSeries.read(pending.text, played = pending.played) }
    val name = remember(pending) { mutableStateOf(pending.name ?: "") }
    val bottom = remember(pending) { mutableStateOf(pending.bottomName ?: "") }
    val top = remember(pending) { mutableStateOf(pending.topName ?: "") }
    val fromMatch = remember(pending) { mutableStateOf(pending.bottomName != null || pending.topName != null) }
    val analyze = remember(pending) { mutableStateOf(true) }
    val close = { app.pendingSet.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Import ${preview.items.size} positions as a set") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (preview.skipped > 0) Text("${preview.skipped} lines are not position IDs and are left out.")
                OutlinedTextField(name.value, { name.value = it }, singleLine = true, label = { Text("Name") })
                Check("From a match", fromMatch.value) { fromMatch.value = it }
                if (fromMatch.value) {
                    OutlinedTextField(bottom.value, { bottom.value = it }, singleLine = true, label = { Text("Bottom player") })
                    OutlinedTextField(top.value, { top.value = it }, singleLine = true, label = { Text("Top player") })
                }
                Check("Analyze in the background", analyze.value) { analyze.value = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                close()
                scope.launch {
                    saveImportSet(app, preview.matchLength, preview, onOpenSet, fromMatch, name, bottom, top, analyze)
                }
            }, enabled = preview.items.isNotEmpty()) { Text("Create set") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = {
                    close()
                    app.pendingImport.value = pending.text
                    onToPositions()
                }) { Text("Into My positions") }
                TextButton(onClick = close) { Text("Cancel") }
            }
        },
    )
}

@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
