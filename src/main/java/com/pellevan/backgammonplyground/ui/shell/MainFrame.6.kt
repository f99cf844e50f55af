/*
 * Builds the main menu: plain items act directly on ShellState or the app, while CmdItem entries
 * pass a Cmd key to the CommandBoard.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope
import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.PlyGroundApp

// Items of the application's main menu.
@Composable
private fun MenuScope.appMenuBarContent(
    shell: ShellState, hasMatch: Boolean, app: PlyGroundApp,
    cmds: CommandBoard, onQuit: () -> Unit,
) {
    Item("New game…", shortcut = KeyShortcut(Key.N, ctrl = true), onClick = shell::newGame)
    // Disabled when hasMatch is false, so "game" can only be opened with a match to continue.
    Item("Continue match", enabled = hasMatch) { shell.open("game") }
    Separator()
    Item("Import matches…", shortcut = KeyShortcut(Key.O, ctrl = true)) { importMatch(shell) }
    // Uses the same key as matches import, told apart only by shift; a null dialog result skips
    // openFile.
    Item("Import positions…", shortcut = KeyShortcut(Key.O, ctrl = true, shift = true)) {
        FileDialogs.open("Import positions")?.let(app::openFile)
    }
    Separator()
    CmdItem(cmds, Cmd.SAVE_MATCH, "Save match as .mat…", KeyShortcut(Key.S, ctrl = true))
    CmdItem(cmds, Cmd.SAVE_GAME, "Save game as .mat…")
    // Sets the export flag together with opening the library panel.
    Item("Export matches…") { shell.exportMatches = true; shell.libraryOpen = true }
    Item("Export positions…") { shell.exportPositions = true; shell.positionsOpen = true }
    Separator()
    Item("Sync with phone…") {
        // Closes the library, positions and statistics panels first, so sync is the only one of
        // these flags left open.
        shell.libraryOpen = false; shell.positionsOpen = false; shell.statisticsOpen = false; shell.syncOpen = true
    }
    Separator()
    CmdItem(cmds, Cmd.SAVE_BOARD, "Save board picture…")
    CmdItem(cmds, Cmd.SAVE_TOP5, "Save board with top 5…")
    Separator()
    Item("Quit", shortcut = KeyShortcut(Key.Q, ctrl = true), onClick = onQuit)

}
