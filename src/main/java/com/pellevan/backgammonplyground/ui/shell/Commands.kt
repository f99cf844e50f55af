/*
 * Lets composables publish commands and status items into shell-wide boards taken from composition
 * locals. Each call keeps one remembered entry, refreshes its display fields after every
 * recomposition, and adds it to the board in a DisposableEffect, so disposal removes it.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** The shell-provided [CommandBoard]; wirings and interaction composables read it. */
val LocalCommands = staticCompositionLocalOf { CommandBoard() }

/**
 * Register `cmd` on the current [CommandBoard]. [action] is kept fresh via
 * [rememberUpdatedState], so a new lambda passed on recomposition is what the next
 * invocation runs.
 */
@Composable
fun RegisterCommand(
    cmd: Cmd,
    enabled: Boolean = true,
    label: String? = null,
    checked: Boolean? = null,
    action: () -> Unit,
) {
    val board = LocalCommands.current
    val current = rememberUpdatedState(action)
    // Keyed on cmd only, so a new action lambda reuses this entry; a different cmd builds a fresh
    // entry, and the effect below removes the old one before adding it.
    val entry = remember(cmd) { Command(current) }
    // Push the presentational state after every recomposition; the entry leaves the
    // board when this composition is disposed or its keys change.
    SideEffect {
        entry.enabled = enabled
        entry.label = label
        entry.checked = checked
    }
    DisposableEffect(board, cmd) {
        board.add(cmd, entry)
        onDispose { board.remove(cmd, entry) }
    }
}

val LocalStatus = staticCompositionLocalOf { StatusBoard() }

/**
 * Show one status-bar item while [text] is non-null; the item is removed when this
 * leaves the composition or [text] switches between null and non-null.
 */
@Composable
fun RegisterStatus(
    text: String?,
    progress: Float? = null,
    onStop: (() -> Unit)? = null,
) {
    val board = LocalStatus.current
    val item = remember { StatusItem() }
    // SideEffect (every recomposition) keeps the live state fresh while registered.
    SideEffect {
        item.text = text.orEmpty()
        item.progress = progress
        item.onStop = onStop
    }
    // Keying on nullness rather than on the text itself means a change from one text to another
    // only updates the item in place instead of removing and re-adding it.
    DisposableEffect(board, text != null) {
        if (text != null) board.items.add(item)
        onDispose { board.items.remove(item) }
    }
}
