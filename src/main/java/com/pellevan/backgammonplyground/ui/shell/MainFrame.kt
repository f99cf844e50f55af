/*
 * Lays out the main window as one column: an optional toolbar, a workspace box where the caller's
 * content sits under a search overlay, and a status bar that reads the game view model. The
 * toolbar takes its buttons from LocalCommands, and a file-picker helper passes chosen match files
 * to the app for opening. The file also builds the main window's menu bar (File, Edit, View, Game,
 * Analyze, Study, Help): plain items act directly on ShellState or the app, while CmdItem entries
 * pass a Cmd key to the CommandBoard, which decides what each one does.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.DesktopMessages
import com.pellevan.backgammonplyground.FileDialogs
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.components.SearchOverlay
import com.pellevan.backgammonplyground.ui.components.ToolButton
import com.pellevan.backgammonplyground.ui.components.blotIcon
import com.pellevan.backgammonplyground.ui.game.GameUiState
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.positions.FolderAnalysis
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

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
        ToolbarContent(shell, cmds)
    }
}

/*
 * Builds the shell's toolbar and status bar as Compose content. The toolbar measures its full
 * width and hands that scope to toolbarBoxContent. The status bar is one 28dp row: a message takes
 * the leftover width, followed by a StatusEntry for each status item. It can add two more entries:
 * folder re-analysis progress and a count of remaining background analysis. Every value is read
 * from State objects, so the row recomposes when any of them changes.
 */
// --------------------- toolbar ---------------------

@Composable
private fun ToolbarContent(shell: ShellState, cmds: CommandBoard) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passing the BoxWithConstraints scope lets toolbarBoxContent lay out against the measured
        // width.
        toolbarBoxContent(shell, cmds, this)
    }
}

/*
 * Draws the app's top toolbar as one 38dp row. The row is measured with BoxWithConstraints, and
 * the available width picks the compact modes. Tool buttons on the left act on ShellState
 * directly, either by calling its methods or by setting its open flags. A gap follows, then view
 * buttons that pass a Cmd to the CommandBoard instead of holding their own actions. A weighted
 * spacer pushes Preferences to the right edge.
 */
/**
 * Takes the shell state and the command board, and only wires them to buttons; it keeps no state
 * of its own.
 */
@Composable
private fun toolbarBoxContent(shell: ShellState, cmds: CommandBoard, box: BoxWithConstraintsScope) {
    // Tool buttons collapse below 1200dp, view buttons below 1550dp.
    val compact = box.maxWidth < 1200.dp
    // Between the two limits, say at 1300dp, compact is false and compactView is true, so
    // tool buttons stay full while view buttons collapse.
    val compactView = box.maxWidth < 1550.dp
    Row(
        modifier = Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolButton(Icons.Default.Add, "New game", iconOnly = compact, onClick = shell::newGame)
        ToolButton(Icons.Default.FileOpen, "Import match", iconOnly = compact) { importMatch(shell) }
        // Library and statistics open by setting a ShellState flag to true; nothing in
        // this toolbar sets them back to false.
        ToolButton(Icons.Default.LibraryBooks, "Match Library", iconOnly = compact) { shell.libraryOpen = true }
        ToolButton(Icons.Default.Folder, "My positions", iconOnly = compact) { shell.openPositions() }
        ToolButton(Icons.Default.Bolt, "Quick quiz", iconOnly = compact) { shell.quickQuiz() }
        ToolButton(Icons.Default.BarChart, "Statistics", iconOnly = compact) { shell.statisticsOpen = true }
        // Position analysis is opened through the generic open call with the key
        // "position", not through a dedicated method.
        ToolButton(Icons.Default.Edit, "Analyze Position", iconOnly = compact) { shell.open("position") }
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
        ToolButton(Icons.Default.Settings, "Preferences", iconOnly = compact) { shell.openPreferences() }
    }
}

/*
 * Renders parts of the main window's chrome: toolbar buttons looked up on a CommandBoard, and a
 * status bar that merges pushed desktop messages, observed game state and folder-analysis
 * progress. Both only read shared state, and clicks go back through the command's run.
 */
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
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the collector starts once when the bar enters composition and is cancelled
    // when it leaves. A message shows for eight seconds; a newer one cancels that wait and takes
    // its place.
    LaunchedEffect(Unit) {
        DesktopMessages.flow.collectLatest {
            StatusBarMessageTimeout(message, it)
        }
    }

    val game = gameVm.state.collectAsState()
    // Each new game or progress value recomposes the bar's row.
    val folder = FolderAnalysis.progress.collectAsState()
    val status = LocalStatus.current

    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
        StatusBarContent(status, message, folder, game, gameVm)
    }
}

// --------------------- status bar ---------------------

@Composable
private fun StatusBarContent(
    status: StatusBoard,
    messageDelegate: State<String?>,
    folderDelegate: State<FolderAnalysis.Progress?>,
    gameDelegate: State<GameUiState>,
    gameVm: GameViewModel,
) {
    Row(
        Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val message = messageDelegate.value
        // weight(1f) gives the message whatever width the entries leave, and ellipsis on a single
        // line keeps the row at its fixed height.
        Text(
            text = message ?: "",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        status.items.forEach { item -> StatusEntry(item.text, item.progress, item.onStop) }
        // coerceAtLeast(1) stops a zero total from dividing by zero: 3 of 12 gives 0.25, and 0 of
        // 0 gives 0.
        folderDelegate.value?.let { p ->
            StatusEntry(
                "Analyzing “${p.folder}” again: ${p.done} of ${p.total}",
                p.done.toFloat() / p.total.coerceAtLeast(1),
                onStop = remember { { FolderAnalysis.stop() } },
            )
        }
        if (gameDelegate.value.analysisLeft > 0) {
            val match = gameDelegate.value.match
            // The id comes from the live match, or else from the finished game's match; with
            // neither, the entry offers no stop action.
            val n = if (match != null) match.id else gameDelegate.value.gameOver?.matchId
            // Keying remember on gameVm and n rebuilds the stop lambda only when either one
            // changes.
            StatusEntry(
                "Background analysis: ${gameDelegate.value.analysisLeft} left",
                null,
                if (n != null) remember(gameVm, n) { { gameVm.stopAnalysis(n) } } else null,
            )
        }
    }
}

/** One status-bar entry: its text, a small progress bar when [progress] is known, and a Stop button when [onStop] is given. */
@Composable
private fun StatusEntry(text: String, progress: Float?, onStop: (() -> Unit)?) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = MaterialTheme.typography.labelMedium, maxLines = 1, softWrap = false)
        if (progress != null) LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(80.dp))
        if (onStop != null) TextButton(onStop, Modifier.height(24.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text("Stop", style = MaterialTheme.typography.labelMedium) }
    }
}

/*
 * Binds menu items to commands registered on a CommandBoard and unwraps the Compose state read by
 * the status bar and app menu. The item composables look up their Cmd on every composition. If the
 * command is missing, they fall back to the given text and stay disabled. The settings helper
 * launches the update so the caller never suspends.
 */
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

/*
 * Builds the main menu: plain items act directly on ShellState or the app, while CmdItem entries
 * pass a Cmd key to the CommandBoard.
 */
// Items of the application's main menu.
@Composable
private fun MenuScope.fileMenu(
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

/*
 * Builds the application menu entries and the small helpers that menu switches call. appMenuItems
 * adds items to a MenuScope. Most items go through CmdItem with a Cmd and the CommandBoard, while
 * paste and preferences act directly on PlyGroundApp and ShellState. Each settings helper copies
 * one field into a new Settings value and hands that transform, with a coroutine scope, to
 * appMenuUpdate.
 */
@Composable
private fun editMenu(cmds: CommandBoard, app: PlyGroundApp, shell: ShellState, menu: MenuScope) {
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
private fun onSidePanelChanged(shell: ShellState, @Suppress("UNUSED_PARAMETER") enabled: Boolean) { shell.togglePanel() }
private fun onToolbarChanged(shell: ShellState, @Suppress("UNUSED_PARAMETER") enabled: Boolean) { shell.toggleToolbar() }

/** Settings flag copies, one copy+commit per menu switch. */
private fun withRailRight(v: Boolean, it: Settings) = it.copy(railRight = v)
/**
 * Each handler hands appMenuUpdate a Settings-to-Settings lambda, so onRailRightChanged(scope,
 * app, false) produces a copy with railRight = false and every other field unchanged.
 */
private fun onRailRightChanged(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { withRailRight(v, it) }
private fun withShowPips(v: Boolean, it: Settings) = it.copy(showPips = v)
private fun onShowPipsChanged(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { withShowPips(v, it) }
private fun withScoreAway(v: Boolean, it: Settings) = it.copy(scoreAway = v)
private fun onScoreAwayChanged(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { withScoreAway(v, it) }
private fun withCrawfordSign(v: Boolean, it: Settings) = it.copy(crawfordSign = v)
private fun onCrawfordSignChanged(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { withCrawfordSign(v, it) }
private fun withPastPositions(v: Boolean, it: Settings) = it.copy(pastPositions = v)
private fun onPastPositionsChanged(scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp, v: Boolean) =
    appMenuUpdate(scope, app) { withPastPositions(v, it) }
private fun copySettingsTheme(t: AppTheme, it: Settings) = it.copy(appTheme = t)
/**
 * Unlike the flag helpers, this takes the value before scope and app.
 */
private fun themeItemClicked(t: AppTheme, scope: kotlinx.coroutines.CoroutineScope, app: PlyGroundApp) =
    appMenuUpdate(scope, app) { copySettingsTheme(t, it) }

/*
 * Builds the application menu's items inside a MenuScope. Checkbox items show either the
 * ShellState's visibility flags or the current Settings. Each toggle passes the new value to a
 * handler that takes the shell, or the coroutine scope and app. Every handler is wrapped in
 * remember, so the same lambda survives recomposition and is rebuilt only when its keys change.
 */
/** Menu items for panel and toolbar visibility, display settings, the theme submenu and full screen. */
@Composable
private fun MenuScope.viewMenu(
    shell: ShellState,
    scope: CoroutineScope,
    app: PlyGroundApp,
    onFullScreen: () -> Unit,
    settingsState: State<Settings>,
) {
    // Keyed on shell alone because the lambda captures nothing else, so a new ShellState yields a
    // new handler.
    val onSidePanel = remember(shell) { { value: Boolean -> onSidePanelChanged(shell, value) } }
    CheckboxItem(
        "Side panel",
        shell.panelVisible,
        shortcut = KeyShortcut(Key.F9),
        onCheckedChange = onSidePanel,
    )
    val onToolbar = remember(shell) { { value: Boolean -> onToolbarChanged(shell, value) } }
    CheckboxItem("Toolbar", shell.toolbarVisible, onCheckedChange = onToolbar)
    // Settings toggles take scope and app rather than shell, so their remembered lambdas are keyed
    // on those two.
    val onRailRight = remember(scope, app) { { value: Boolean -> onRailRightChanged(scope, app, value) } }
    // The checked state comes from the Settings read through appMenuSettings, read again for each
    // item.
    CheckboxItem("Side panel on the right", appMenuSettings(settingsState).railRight, onCheckedChange = onRailRight)
    Separator()
    val onShowPips = remember(scope, app) { { value: Boolean -> onShowPipsChanged(scope, app, value) } }
    CheckboxItem("Show pip counts", appMenuSettings(settingsState).showPips, onCheckedChange = onShowPips)
    val onScoreAway = remember(scope, app) { { value: Boolean -> onScoreAwayChanged(scope, app, value) } }
    CheckboxItem("Match score as away", appMenuSettings(settingsState).scoreAway, onCheckedChange = onScoreAway)
    val onCrawford = remember(scope, app) { { value: Boolean -> onCrawfordSignChanged(scope, app, value) } }
    CheckboxItem("Crawford and DMP sign", appMenuSettings(settingsState).crawfordSign, onCheckedChange = onCrawford)
    val onPastPositions = remember(scope, app) { { value: Boolean -> onPastPositionsChanged(scope, app, value) } }
    CheckboxItem("Arrows to past positions", appMenuSettings(settingsState).pastPositions, onCheckedChange = onPastPositions)
    Separator()
    Menu("Theme") {
        // There is one radio item per AppTheme entry. Only the entry equal to the current appTheme
        // shows as selected. Theme is part of the remember key, so each item keeps its own click
        // handler.
        AppTheme.entries.forEach { theme ->
            val onThemeClick = remember(scope, app, theme) { { themeItemClicked(theme, scope, app) } }
            RadioButtonItem(
                theme.label,
                appMenuSettings(settingsState).appTheme == theme,
                onClick = onThemeClick,
            )
        }
    }
    Separator()
    // Both the F11 shortcut and a click call the caller-supplied onFullScreen; this item holds no
    // checked state.
    Item("Full screen", shortcut = KeyShortcut(Key.F11), onClick = onFullScreen)
}

/*
 * Builds the Game and Analysis menus of the application menu bar on a MenuScope. Most entries are
 * tied to a Cmd constant of a shared CommandBoard, which decides what each one does. Two Analysis
 * entries call ShellState directly instead.
 */
/** Items of the "Game" menu in the application menu bar. */
@Composable
private fun gameMenu(cmds: CommandBoard, menu: MenuScope) {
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
private fun analyzeMenu(shell: ShellState, cmds: CommandBoard, menu: MenuScope) {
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
    val openSpeedTest = remember(shell) { { shell.speedTestOpen = true } }
    menu.Item("Engine speed test…", onClick = openSpeedTest)
}

/*
 * Builds the menu-bar entries as plain callbacks into ShellState, which decides what each view
 * shows.
 */
// Menu entries of the application menu bar, which open the library, positions, quiz
// and statistics views, and the quick quiz action.
@Composable
private fun MenuScope.studyMenu(shell: ShellState) {
    // Only the first three entries have Ctrl+digit shortcuts; the rest open by click alone.
    Item(
        text = "Match Library",
        shortcut = KeyShortcut(Key.One, ctrl = true),
        onClick = { shell.libraryOpen = true },
    )
    Item(
        text = "My positions",
        shortcut = KeyShortcut(Key.Two, ctrl = true),
        onClick = { shell.openPositions() },
    )
    Item(
        text = "Statistics",
        shortcut = KeyShortcut(Key.Three, ctrl = true),
        onClick = { shell.statisticsOpen = true },
    )
    Separator()
    // These pass an explicit pane to openPositions, while the Ctrl+2 entry calls it with no
    // argument.
    Item("New errors", onClick = { shell.openPositions(PositionsPane.Errors) })
    Item("New Marked", onClick = { shell.openPositions(PositionsPane.Marked) })
    Item("Learned", onClick = { shell.openPositions(PositionsPane.Learned) })
    Separator()
    // Hands ShellState a new QuizSetup built from its default arguments on every click.
    Item("Quiz…", onClick = { shell.quizSetup = QuizSetup() })
    Item("Quick quiz", onClick = { shell.quickQuiz() })
}

/*
 * Builds the main window's menu bar as a composable on MenuBarScope, handing the shared shell
 * state, app, command board and callbacks to one builder per menu, in left-to-right order. The
 * Help items are built inline. Their click handlers sit in remember, so recomposition reuses each
 * handler until its key changes.
 */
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
    s: State<Settings>,
    uri: UriHandler,
) {

    // Each mnemonic is its title's first letter, and all seven differ, so each letter selects
    // exactly one menu.
    Menu("File", mnemonic = 'F') {
        fileMenu(shell, hasMatch, app, cmds, onQuit)
    }

    Menu("Edit", mnemonic = 'E') {
        editMenu(cmds, app, shell, this)
    }

    Menu("View", mnemonic = 'V') {
        // Only the View menu receives the coroutine scope and the extra state.
        viewMenu(shell, scope, app, onFullScreen, s)
    }

    Menu("Game", mnemonic = 'G') {
        gameMenu(cmds, this)
    }

    Menu("Analyze", mnemonic = 'A') {
        analyzeMenu(shell, cmds, this)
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

/**
 * The main window's menu bar. The Continue match item is enabled while the game view model holds
 * an unfinished match; [onFullScreen] toggles full screen and [onQuit] saves the window and quits.
 */
@Composable
fun AppMenuBar(
    frame: FrameWindowScope,
    shell: ShellState,
    game: GameViewModel,
    onFullScreen: () -> Unit,
    onQuit: () -> Unit,
) {
    val app = shell.app
    val gameState = game.state.collectAsState()
    // False when there is no match or it is over.
    val hasMatch = appMenuGame(gameState).match?.let { !it.isOver } ?: false
    // Until the first settings value arrives, the View menu shows the defaults.
    val settings = app.settings.settings.collectAsState(Settings())
    val scope = rememberCoroutineScope()
    val cmds = LocalCommands.current
    val uri = LocalUriHandler.current
    frame.MenuBar {
        menuBarContent(shell, hasMatch, app, cmds, onFullScreen, onQuit, scope, settings, uri)
    }
}
