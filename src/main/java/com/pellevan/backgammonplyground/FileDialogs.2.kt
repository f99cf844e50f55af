/*
 * Composable helpers that wrap FileDialogs calls in a FileLauncher keyed on the title; a chosen
 * File goes to the caller's callback, and a null dialog result skips the callback.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.io.File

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
