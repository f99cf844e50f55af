/*
 * Binds menu items to commands registered on a CommandBoard and unwraps the Compose state read by
 * the status bar and app menu. The item composables look up their Cmd on every composition. If the
 * command is missing, they fall back to the given text and stay disabled. The settings helper
 * launches the update so the caller never suspends.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.game.GameUiState
import com.pellevan.backgammonplyground.ui.positions.FolderAnalysis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A menu item bound to a registered [Cmd]. */
@Composable
private fun MenuScope.CmdItem(
    cmds: CommandBoard,
    cmd: Cmd,
    text: String,
    shortcut: KeyShortcut? = null,
) {
    // With no registered command, the item shows text, stays disabled, and a click does nothing.
    val c = cmds.get(cmd)
    Item(
        text = c?.label ?: text,
        enabled = c?.enabled == true,
        shortcut = shortcut,
        onClick = { c?.run() },
    )
}

/** A checkbox menu item bound to a registered [Cmd] (its label/checked read live). */
@Composable
private fun MenuScope.CmdCheck(
    cmds: CommandBoard,
    cmd: Cmd,
    text: String,
    shortcut: KeyShortcut? = null,
) {
    val c = cmds.get(cmd)
    // The toggle calls run instead of passing the new checked value, so the command alone decides
    // the resulting state.
    CheckboxItem(
        text = c?.label ?: text,
        checked = c?.checked == true,
        enabled = c?.enabled == true,
        shortcut = shortcut,
        onCheckedChange = { c?.run() },
    )
}

// Accessors for the state held by the status bar and the app menu bar.
private fun statusBarMessage(message: MutableState<String>): String =
    message.value

private fun statusBarSetMessage(message: MutableState<String>, value: String) {
    // Writing value notifies Compose readers, so the status bar text recomposes.
    message.value = value
}

private fun statusBarGame(gameState: State<GameUiState>): GameUiState =
    gameState.value

private fun statusBarFolder(folderState: State<FolderAnalysis.Progress>): FolderAnalysis.Progress =
    folderState.value

private fun appMenuSettings(settingsState: State<Settings>): Settings =
    settingsState.value

private fun appMenuUpdate(scope: CoroutineScope, app: PlyGroundApp, transform: (Settings) -> Settings) {
    // The call returns at once, and the update happens later in scope, so reading settings right
    // after may still show the old value.
    scope.launch { app.settings.update(transform) }
}

private fun appMenuGame(gameState: State<GameUiState>): GameUiState =
    gameState.value
