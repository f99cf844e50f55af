/*
 * Draws the app's top toolbar as one 38dp row. The row is measured with BoxWithConstraints, and
 * the available width picks the compact modes. Tool buttons on the left act on ShellState
 * directly, either by calling its methods or by setting its open flags. A gap follows, then view
 * buttons that pass a Cmd to the CommandBoard instead of holding their own actions. A weighted
 * spacer pushes Preferences to the right edge.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.ui.components.ToolButton
import com.pellevan.backgammonplyground.ui.components.blotIcon

/**
 * Takes the shell state and the command board, and only wires them to buttons; it keeps no state
 * of its own.
 */
@Composable
private fun Toolbar(shell: ShellState, cmds: CommandBoard) {
    Surface {
        BoxWithConstraints {
            // Tool buttons collapse below 1200dp, view buttons below 1550dp.
            val compact = maxWidth < 1200.dp
            // Between the two limits, say at 1300dp, compact is false and compactView is true, so
            // tool buttons stay full while view buttons collapse.
            val compactView = maxWidth < 1550.dp
            Row(
                modifier = Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ToolButton(Icons.Default.Add, "New game", compact = compact, onClick = shell::newGame)
                ToolButton(Icons.Default.FileOpen, "Import match", compact = compact) { importMatch(shell) }
                // Library and statistics open by setting a ShellState flag to true; nothing in
                // this toolbar sets them back to false.
                ToolButton(Icons.Default.LibraryBooks, "Match Library", compact = compact) { shell.libraryOpen = true }
                ToolButton(Icons.Default.Folder, "My positions", compact = compact) { shell.openPositions() }
                ToolButton(Icons.Default.Bolt, "Quick quiz", compact = compact) { shell.quickQuiz() }
                ToolButton(Icons.Default.BarChart, "Statistics", compact = compact) { shell.statisticsOpen = true }
                // Position analysis is opened through the generic open call with the key
                // "position", not through a dedicated method.
                ToolButton(Icons.Default.Edit, "Analyze Position", compact = compact) { shell.open("position") }
                Spacer(Modifier.width(14.dp))
                // Every view button shares compactView, and its action is left to CommandBoard
                // through the Cmd passed in.
                ViewButton(cmds, Cmd.CLOSE_VIEW, Icons.AutoMirrored.Filled.ArrowBack, "Back", compactView)
                ViewButton(cmds, Cmd.HINT, Icons.Default.Lightbulb, "Hint", compactView)
                ViewButton(cmds, Cmd.MARK, blotIcon, "Mark", compactView)
                ViewButton(cmds, Cmd.RESIGN, Icons.Default.Flag, "Resign", compactView)
                ViewButton(cmds, Cmd.BACK_TO_GAME, Icons.Default.History, "Back to game", compactView)
                ViewButton(cmds, Cmd.PREVIOUS, Icons.AutoMirrored.Filled.NavigateBefore, "Previous", compactView)
                ViewButton(cmds, Cmd.NEXT, Icons.AutoMirrored.Filled.NavigateNext, "Next", compactView)
                ViewButton(cmds, Cmd.UNDO, Icons.AutoMirrored.Filled.Undo, "Undo", compactView)
                ViewButton(cmds, Cmd.SAVE_POSITION, Icons.Default.BookmarkAdd, "Save to My positions", compactView)
                // Because the Row fills the full width, this weight-1 spacer takes all leftover
                // space and keeps Preferences at the far right.
                Spacer(Modifier.weight(1f))
                // Preferences follows the tool-button limit (compact), not the view-button limit,
                // even though it sits after the view buttons.
                ToolButton(Icons.Default.Settings, "Preferences", compact = compact) { shell.openPreferences() }
            }
        }
    }
}
