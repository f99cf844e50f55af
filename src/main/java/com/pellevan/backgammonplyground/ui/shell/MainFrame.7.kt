/*
 * Builds the application menu entries and the small helpers that menu switches call. appMenuItems
 * adds items to a MenuScope. Most items go through CmdItem with a Cmd and the CommandBoard, while
 * paste and preferences act directly on PlyGroundApp and ShellState. Each settings helper copies
 * one field into a new Settings value and hands that transform, with a coroutine scope, to
 * appMenuUpdate.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

@Composable
private fun appMenuItems(cmds: CommandBoard, app: PlyGroundApp, shell: ShellState, menu: MenuScope) {
    menu.CmdItem(cmds, Cmd.UNDO, "Undo move", KeyShortcut(Key.Z, ctrl = true))
    menu.Separator()
    menu.CmdItem(cmds, Cmd.COPY_POSITION, "Copy position", KeyShortcut(Key.C, ctrl = true))
    // Adding shift to the same C key keeps this shortcut distinct from Copy position's.
    menu.CmdItem(cmds, Cmd.COPY_XGID, "Copy XGID", KeyShortcut(Key.C, ctrl = true, shift = true))
    menu.CmdItem(cmds, Cmd.COPY_GNU_ID, "Copy GNU ID")
    menu.Item("Paste XGID", shortcut = KeyShortcut(Key.V, ctrl = true)) {
        // Read the clipboard and normalize: take the ID that PositionIds.single() extracts,
        // else fall back to the whole trimmed text.
        val text = runCatching {
            // Reading the clipboard or casting its data can throw, and runCatching turns any such
            // failure into null.
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String
        }.getOrNull()
        // A failed read and whitespace-only text both end here, so nothing is emitted in either
        // case.
        if (text.isNullOrBlank()) showMessage("The clipboard has no text.")
        else app.pasteXgid.tryEmit(PositionIds.single(text) ?: text.trim())
    }
    menu.CmdItem(cmds, Cmd.IMPORT_XGID, "Import XGID…")
    menu.Separator()
    menu.Item("Preferences…", shortcut = KeyShortcut(Key.Comma, ctrl = true)) {
        shell.openPreferences()
    }
}

/** Private menu-command helpers. */
private fun togglePanelAction(shell: ShellState, @Suppress("UNUSED_PARAMETER") enabled: Boolean) { shell.togglePanel() }
private fun toggleToolbarAction(shell: ShellState, @Suppress("UNUSED_PARAMETER") enabled: Boolean) { shell.toggleToolbar() }

/** Settings flag copies, one copy+commit per menu switch. */
private fun copySettingsFlag2(v: Boolean, it: Settings) = it.copy(autosaveGames = v)
/**
 * Each applyFlagN hands appMenuUpdate a Settings-to-Settings lambda, so applyFlag2(scope, app,
 * false) produces a copy with autosaveGames = false and every other field unchanged.
 */
private fun applyFlag2(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { copySettingsFlag2(v, it) }
private fun copySettingsFlag3(v: Boolean, it: Settings) = it.copy(showShortcutHints = v)
private fun applyFlag3(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { copySettingsFlag3(v, it) }
private fun copySettingsFlag4(v: Boolean, it: Settings) = it.copy(animationsEnabled = v)
private fun applyFlag4(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { copySettingsFlag4(v, it) }
private fun copySettingsFlag5(v: Boolean, it: Settings) = it.copy(autoRoll = v)
private fun applyFlag5(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { copySettingsFlag5(v, it) }
private fun copySettingsFlag6(v: Boolean, it: Settings) = it.copy(sounds = v)
private fun applyFlag6(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { copySettingsFlag6(v, it) }
private fun copySettingsTheme(t: AppTheme, it: Settings) = it.copy(theme = t)
/**
 * Unlike the flag helpers, this takes the value before scope and app.
 */
private fun applyTheme(t: AppTheme, scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp) =
    appMenuUpdate(scope, app) { copySettingsTheme(t, it) }
