/*
 * Builds the menu-bar entries as plain callbacks into ShellState, which decides what each view
 * shows.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope

// Menu entries of the application menu bar, which open the library, positions, quiz
// and statistics views, and the quick quiz action.
@Composable
private fun MenuScope.appMenuBarItems(shell: ShellState) {
    // Only the first three entries have Ctrl+digit shortcuts; the rest open by click alone.
    Item(
        text = "Match Library",
        shortcut = KeyShortcut(Key.One, ctrl = true),
        onClick = { shell.setLibraryOpen(true) },
    )
    Item(
        text = "My positions",
        shortcut = KeyShortcut(Key.Two, ctrl = true),
        onClick = { shell.openPositions() },
    )
    Item(
        text = "Statistics",
        shortcut = KeyShortcut(Key.Three, ctrl = true),
        onClick = { shell.setStatisticsOpen(true) },
    )
    Separator()
    // These pass an explicit pane to openPositions, while the Ctrl+2 entry calls it with no
    // argument.
    Item("New errors", onClick = { shell.openPositions(PositionsPane.Errors) })
    Item("New Marked", onClick = { shell.openPositions(PositionsPane.Marked) })
    Item("Learned", onClick = { shell.openPositions(PositionsPane.Learned) })
    Separator()
    // Hands ShellState a new QuizSetup built from its default arguments on every click.
    Item("Quiz…", onClick = { shell.setQuizSetup(QuizSetup()) })
    Item("Quick quiz", onClick = { shell.quickQuiz() })
}
