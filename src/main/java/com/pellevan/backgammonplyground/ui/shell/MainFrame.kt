/*
 * Lays out the main window as one column: an optional toolbar, a workspace box where the caller's
 * content sits under a search overlay, and a status bar that reads the game view model. The
 * toolbar takes its buttons from LocalCommands, and a file-picker helper passes chosen match files
 * to the app for opening.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.ui.components.SearchOverlay
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.home.SettingsGroup

@Composable
fun MainFrame(shell: ShellState, gameVm: GameViewModel, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        if (shell.toolbarVisible) {
            Toolbar(shell)
            HorizontalDivider()
        }
        // The workspace fills the middle; the search panel overlays it.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            content()
            // Placed after content, so it draws on top of it. The callback is remembered per
            // shell, so the overlay gets the same lambda across recompositions.
            SearchOverlay(
                shell.app.engine,
                remember(shell) { { shell.openPreferences(SettingsGroup.ANALYSIS) } },
            )
        }
        HorizontalDivider()
        StatusBar(shell, gameVm)
    }
}

private fun importMatch(shell: ShellState) {
    val picked = FileDialogs.openMany("Import matches (.mat or .xg)")
    // An empty selection, such as a cancelled dialog, opens nothing.
    if (picked.isNotEmpty()) shell.app.openFiles(picked)
}

/**
 * Toolbar, shown when [ShellState.toolbarVisible]; its buttons come from [LocalCommands].
 */
@Composable
private fun Toolbar(shell: ShellState) {
    val cmds = LocalCommands.current
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        toolbarContent(shell, cmds)
    }
}
