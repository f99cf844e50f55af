/*
 * Renders parts of the main window's chrome: toolbar buttons looked up on a CommandBoard, and a
 * status bar that merges pushed desktop messages, observed game state and folder-analysis
 * progress. Both only read shared state, and clicks go back through the command's run.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import com.pellevan.backgammonplyground.DesktopMessages
import com.pellevan.backgammonplyground.ui.components.ToolButton
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.positions.FolderAnalysis
import kotlinx.coroutines.flow.collectLatest

/** A toolbar button for [cmd]; the command's own label wins over [label]. Draws nothing when [cmds] has no such command. */
@Composable
private fun ViewButton(
    cmds: CommandBoard,
    cmd: Cmd,
    icon: ImageVector,
    label: String,
    compact: Boolean,
) {
    val command = cmds.get(cmd) ?: return
    // A null checked value counts as unchecked, so only commands that report true draw as toggled
    // on.
    ToolButton(icon, command.label ?: label, command.enabled, command.checked == true, compact) {
        command.run()
    }
}

/** The bottom bar, showing the latest desktop message, the game state and folder-analysis progress. */
@Composable
private fun StatusBar(shell: ShellState, gameVm: GameViewModel) {
    // Latest message published through DesktopMessages.
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the collector starts once when the bar enters composition and is cancelled
    // when it leaves, so a message stays until the next one replaces it.
    LaunchedEffect(Unit) {
        DesktopMessages.flow.collectLatest {
            message = it
        }
    }

    val game by gameVm.state.collectAsState()
    // Each new game or progress value recomposes the bar.
    val folder by FolderAnalysis.progress.collectAsState()
    val status = LocalStatus.current

    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        StatusBarContent(status, message, folder, game, gameVm)
    }
}
