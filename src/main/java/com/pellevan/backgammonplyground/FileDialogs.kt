/*
 * FileDialogs wraps AWT FileDialog for open, multi-open and save, and Swing JFileChooser for
 * folders. Each call blocks until the modal dialog closes, then turns the selection into File
 * objects.
 */
package com.pellevan.backgammonplyground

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
