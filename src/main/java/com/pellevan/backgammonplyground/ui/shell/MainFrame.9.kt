/*
 * Builds the Game and Analysis menus of the application menu bar on a MenuScope. Most entries are
 * tied to a Cmd constant of a shared CommandBoard, which decides what each one does. Two Analysis
 * entries call ShellState directly instead.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuScope

/** Items of the "Game" menu in the application menu bar. */
@Composable
private fun appMenuGameItems(cmds: CommandBoard, menu: MenuScope) {
    menu.CmdItem(cmds, Cmd.CLOSE_VIEW, "Back")
    menu.Separator()
    // Shortcuts in the Game menu are bare keys with no modifier: Enter, D, H and M.
    menu.CmdItem(cmds, Cmd.ROLL_DONE, "Roll", KeyShortcut(Key.Enter))
    menu.CmdItem(cmds, Cmd.DOUBLE, "Double", KeyShortcut(Key.D))
    menu.CmdItem(cmds, Cmd.HINT, "Hint", KeyShortcut(Key.H))
    // MARK, MAX_BEAROFF and KEEP_ROLLING use CmdCheck, and every other command entry uses CmdItem.
    menu.CmdCheck(cmds, Cmd.MARK, "Mark this position", KeyShortcut(Key.M))
    menu.Separator()
    menu.CmdCheck(cmds, Cmd.MAX_BEAROFF, "Max Bearoff")
    menu.CmdCheck(cmds, Cmd.KEEP_ROLLING, "Keep rolling")
    menu.CmdItem(cmds, Cmd.BACK_TO_GAME, "Back to game")
    menu.CmdItem(cmds, Cmd.AUTOFINISH, "Autofinish game")
    menu.Separator()
    menu.CmdItem(cmds, Cmd.RESIGN, "Resign…")
    menu.CmdItem(cmds, Cmd.NEXT_GAME, "Next game")
    menu.CmdItem(cmds, Cmd.LAST_SUMMARY, "Last game's summary")
    menu.CmdItem(cmds, Cmd.TOGGLE_STATS, "Exclude from statistics")
    menu.CmdItem(cmds, Cmd.ABANDON, "Abandon match")
}

/** Items of the "Analysis" menu in the application menu bar. */
@Composable
private fun appMenuAnalysisItems(shell: ShellState, cmds: CommandBoard, menu: MenuScope) {
    // remember keyed on shell keeps one lambda across recompositions. It builds a new one only
    // when a different ShellState is passed.
    val analysePosition = remember(shell) { { shell.open("position") } }
    // This is the only Ctrl shortcut in either menu. It bypasses the CommandBoard and opens the
    // view by the string key "position".
    menu.Item("Analyze Position", onClick = analysePosition, shortcut = KeyShortcut(Key.E, ctrl = true))
    menu.CmdItem(cmds, Cmd.ANALYZE_NOW, "Analyze now")
    menu.CmdItem(cmds, Cmd.ANALYZE_AGAIN, "Analyze again…")
    menu.CmdItem(cmds, Cmd.RESTORE_ORIGINAL, "Restore original analysis")
    menu.CmdItem(cmds, Cmd.STOP_ANALYSIS, "Stop analysis")
    menu.CmdItem(cmds, Cmd.DEEP_DIVE, "Deep dive…")
    menu.Separator()
    menu.CmdItem(cmds, Cmd.REVIEW_MATCH, "Review match")
    menu.CmdItem(cmds, Cmd.REVIEW_MISTAKES, "Review my mistakes")
    menu.CmdItem(cmds, Cmd.REVIEW_MARKED, "Review marked")
    menu.CmdItem(cmds, Cmd.PREVIOUS, "Previous decision", KeyShortcut(Key.DirectionLeft))
    menu.CmdItem(cmds, Cmd.NEXT, "Next decision", KeyShortcut(Key.DirectionRight))
    menu.CmdItem(cmds, Cmd.SUMMARY, "Summary")
    menu.Separator()
    menu.CmdItem(cmds, Cmd.SAVE_POSITION, "Save to My positions…")
    // This uses the same remember pattern. The click only sets the speed-test flag to true.
    val openSpeedTest = remember(shell) { { shell.setSpeedTestOpen(true) } }
    menu.Item("Engine speed test…", onClick = openSpeedTest)
}
