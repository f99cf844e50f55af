/*
 * FileDialogs wraps AWT FileDialog for open, multi-open and save, and Swing JFileChooser for
 * folders. Each call blocks until the modal dialog closes, then turns the selection into File
 * objects.
 *
 * Composable helpers that wrap FileDialogs calls in a FileLauncher keyed on the title; a chosen
 * File goes to the caller's callback, and a null dialog result skips the callback.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser

// Native OS file dialogs, shown without a parent window. Each returns null (or an empty list)
// when cancelled.
object FileDialogs {

    fun open(title: String): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        // Making the dialog visible blocks until it closes. file is null on cancel; otherwise it
        // is joined with directory to form the full path.
        d.isVisible = true
        return d.file?.let { File(d.directory, it) }
    }

    // Multi-select variant; empty list when cancelled.
    fun openMany(title: String): List<File> {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        d.setMultipleMode(true)
        d.isVisible = true
        return d.files?.toList().orEmpty()
    }

    fun save(title: String, suggestedName: String): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.SAVE)
        // This pre-fills the name field, but the user may change it before saving.
        d.file = suggestedName
        d.isVisible = true
        return d.file?.let { File(d.directory, it) }
    }

    // Folder picker; directories only.
    fun folder(title: String): File? {
        val chooser = JFileChooser()
        chooser.dialogTitle = title
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
}

@Composable
fun rememberOpenFile(
    title: String,
    onPicked: (File) -> Unit
): FileLauncher<Unit> {
    // Launch reads the latest onPicked, so a new lambda after recomposition is used without
    // rebuilding the launcher.
    val cb by rememberUpdatedState(onPicked)
    return remember(title) {
        FileLauncher { FileDialogs.open(title)?.let(cb) }
    }
}

@Composable
fun rememberSaveFile(
    title: String,
    onPicked: (File) -> Unit
): FileLauncher<String> {
    val cb by rememberUpdatedState(onPicked)
    return remember(title) {
        FileLauncher { name -> FileDialogs.save(title, name)?.let(cb) }
    }
}

@Composable
fun rememberPickFolder(
    title: String,
    onPicked: (File) -> Unit
): FileLauncher<Unit> {
    val cb by rememberUpdatedState(onPicked)
    return remember(title) { FileLauncher { FileDialogs.folder(title)?.let(cb) } }
}
