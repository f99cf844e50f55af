/*
 * Builds the main window's menu bar as a composable on MenuBarScope, handing the shared shell
 * state, app, command board and callbacks to one builder per menu, in left-to-right order. The
 * Help items are built inline. Their click handlers sit in remember, so recomposition reuses each
 * handler until its key changes.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.window.MenuBarScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.showMessage

// Menus of the main window's menu bar.
@Composable
private fun MenuBarScope.menuBarContent(
    shell: ShellState,
    hasMatch: Boolean,
    app: PlyGroundApp,
    cmds: CommandBoard,
    onFullScreen: () -> Unit,
    onQuit: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    s: State<*>,
    uri: UriHandler,
) {

    // Each mnemonic is its title's first letter, and all seven differ, so each letter selects
    // exactly one menu.
    Menu("File", mnemonic = 'F') {
        fileMenu(shell, hasMatch, app, cmds, onQuit)
    }

    Menu("Edit", mnemonic = 'E') {
        editMenu(cmds, app, shell)
    }

    Menu("View", mnemonic = 'V') {
        // Only the View menu receives the coroutine scope and the extra state.
        viewMenu(shell, scope, app, onFullScreen, s)
    }

    Menu("Game", mnemonic = 'G') {
        gameMenu(cmds)
    }

    Menu("Analyze", mnemonic = 'A') {
        analyzeMenu(shell, cmds)
    }

    Menu("Study", mnemonic = 'S') {
        studyMenu(shell)
    }

    Menu("Help", mnemonic = 'H') {
        // Opens the online manual in the browser.
        Item("Manual (vendor.example)", shortcut = KeyShortcut(Key.F1),
            onClick = remember(uri) {
                { uri.openUri("https://vendor.example/plyground/manual/") }
            })
        Item("Welcome screen", onClick = remember(shell) { { shell.welcome = false } })
        // Has no remember key because the handler captures no parameters.
        Item("Send error report", onClick = remember {
            {
                val zip = AppLog.sendReport()
                showMessage("Log saved to ${zip.path}")
            }
        })
        // Both the label and the enabled flag read checkingUpdate, so the item cannot start a
        // second check while one is running.
        Item(if (shell.checkingUpdate) "Checking for updates…" else "Check for updates…",
            enabled = !shell.checkingUpdate,
            onClick = remember(shell) { { shell.checkForUpdates() } })
        Separator()
        Item("About", onClick = remember(shell) { { shell.aboutOpen = true } })
    }
}
