/*
 * Shows the app's secondary windows and modal dialogs, each driven by one flag or nullable value
 * on ShellState. ShellWindows checks every flag on each composition and mounts either a
 * SeparateWindow (a top-level frame whose bounds are saved per name) or an AppDialog (a
 * document-modal ComposeDialog). Every close callback clears its own flag, so the composable
 * leaves composition and its window is disposed. Each window or dialog provides its own
 * EscapeStack through LocalEscape, so Escape only pops layers inside the focused window. Some
 * callbacks hand off between screens by clearing one flag and setting another: the quiz menu can
 * open statistics, and the welcome screen can start an automatic speed test.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import org.jetbrains.compose.resources.painterResource
import com.pellevan.backgammonplyground.BackHandler
import com.pellevan.backgammonplyground.EscapeStack
import com.pellevan.backgammonplyground.LocalEscape
import com.pellevan.backgammonplyground.UpdateCheck
import com.pellevan.backgammonplyground.WindowPrefs
import com.pellevan.backgammonplyground.generated.resources.plyground_logo
import com.pellevan.backgammonplyground.generated.resources.Res
import com.pellevan.backgammonplyground.ui.components.SearchOverlay
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.home.AboutScreen
import com.pellevan.backgammonplyground.ui.home.HistoryScreen
import com.pellevan.backgammonplyground.ui.home.PreferencesContent
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.home.SpeedTestScreen
import com.pellevan.backgammonplyground.ui.home.WelcomeScreen
import com.pellevan.backgammonplyground.ui.home.speedTestLine
import com.pellevan.backgammonplyground.ui.positions.PositionsBrowser
import com.pellevan.backgammonplyground.ui.positions.QuizMenuScreen
import com.pellevan.backgammonplyground.ui.sets.PendingSetImport
import com.pellevan.backgammonplyground.ui.stats.StatsScreen
import com.pellevan.backgammonplyground.ui.stats.StatsViewModel
import com.pellevan.backgammonplyground.ui.sync.SyncContent
import java.awt.Dialog
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants
import kotlinx.coroutines.launch

/** Consume a bare Escape key-down when the active window has layers to pop. */
private fun EscapeStack.handleKey(e: KeyEvent): Boolean =
    e.type == KeyEventType.KeyDown && e.key == Key.Escape && handle()

/**
 * A separate top-level window whose size and position are restored from
 * [WindowPrefs] under [name] and stored again when it goes away.
 */
@Composable
private fun SeparateWindow(
    name: String,
    title: String,
    width: Int,
    height: Int,
    onClose: () -> Unit,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // Remembered, so the stored bounds are read only once, when the window first composes; if
    // nothing is stored, the caller's width and height apply.
    val saved = remember { WindowPrefs.load(name, 520, 400) }
    val size = DpSize((saved?.width ?: width).dp, (saved?.height ?: height).dp)
    // The stored position is used only when both x and y are present; for example, x=100 with
    // y=null falls back to the platform's default placement.
    val position = if (saved?.x != null && saved.y != null) {
        WindowPosition(saved.x.dp, saved.y.dp)
    } else {
        WindowPosition.PlatformDefault
    }
    // rememberWindowState uses size and position only on the first composition, so later changes
    // to the values above do not move or resize an open window.
    val state = rememberWindowState(position = position, size = size)
    // The Unit key runs this effect once, so onDispose fires only when the flag is cleared and the
    // window leaves composition, storing the last size and position under the same name.
    DisposableEffect(Unit) { SaveWindowOnDispose(state, name) }

    // This window's own Escape stack; Ctrl+W closes the window.
    val escape = remember { EscapeStack() }
    val appIcon = painterResource(Res.drawable.plyground_logo)
    Window(
        onCloseRequest = onClose,
        state = state,
        title = title,
        icon = appIcon,
        onKeyEvent = { e ->
            if (e.type == KeyEventType.KeyDown && e.isCtrlPressed && e.key == Key.W) {
                // Ctrl+W uses the same path as the frame's close button and consumes the key, so
                // it never reaches the Escape stack.
                onClose()
                true
            } else {
                // This returns true only for an Escape key-down that the stack actually handles;
                // every other key is left for the window content.
                escape.handleKey(e)
            }
        },
    ) {
        // This is in AWT pixels and is set again whenever this block recomposes, so the user
        // cannot shrink the frame below it.
        window.minimumSize = Dimension(520, 400)
        // Back handlers registered by content in this window land on this window's stack, not on
        // the main window's.
        CompositionLocalProvider(LocalEscape provides escape) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                content()
                // The search overlay is mounted in this window as well.
                val state = LocalShell.current
                // It comes after content, so it draws on top of it in the Surface; its callback
                // opens Preferences on the ANALYSIS group.
                SearchOverlay(state.app.engine) {
                    state.openPreferences(SettingsGroup.ANALYSIS)
                }
            }
        }
    }
}

/**
 * A document-modal dialog. Its owner is the main window when [ownedByMain]
 * is set, otherwise the currently active window, falling back to the main
 * window. Nothing is shown while there is no main window.
 *
 * Content runs with the dialog's own fresh [EscapeStack], so Escape pops
 * open layers before the dialog itself closes. Closing the frame is routed
 * through [onClose] instead of letting AWT dispose the dialog.
 */
@Composable
private fun AppDialog(
    title: String,
    width: Int,
    height: Int,
    onClose: () -> Unit,
    ownedByMain: Boolean = false,
    content: @Composable () -> Unit,
) {
    val shell = LocalShell.current
    // With no main window, this returns before anything is composed, so no dialog is created and
    // no owner is needed.
    val main = shell.mainWindow ?: return
    // The owner is remembered, so a later focus change never re-parents an open dialog; if no
    // window is active at first composition, the main window owns it.
    val owner = remember {
        if (ownedByMain) main
        else KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: main
    }
    val escape = remember { EscapeStack() }
    // The window listener is installed once, when the dialog is created,
    // so it reads the latest `onClose` through this state holder.
    val onCloseState = rememberUpdatedState(onClose)
    DialogWindow(
        onKeyEvent = { escape.handleKey(it) },
        create = {
            ComposeDialog(owner, Dialog.ModalityType.DOCUMENT_MODAL).apply {
                this.title = title
                // Size and title are applied only inside create, so changing width, height or
                // title on a later recomposition does not affect an already created dialog.
                setSize(width, height)
                setLocationRelativeTo(owner)
                isResizable = true
                // The frame's close button does not dispose the dialog; windowClosing calls
                // onClose, that clears the shell flag, and the DialogWindow's dispose lambda then
                // runs when it leaves composition.
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    // Reading value at event time gets the newest onClose, not the one captured
                    // when the listener was added.
                    override fun windowClosing(e: WindowEvent?) = onCloseState.value()
                })
            }
        },
        dispose = { it.dispose() },
    ) {
        CompositionLocalProvider(LocalEscape provides escape) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                BackHandler(onBack = onClose)
                content()
            }
        }
    }
}

/**
 * Every secondary screen as its own window or dialog, each shown while the
 * matching [ShellState] flag or value is set.
 */
@Composable
fun ShellWindows(shell: ShellState, gameVm: GameViewModel) {
    val app = shell.app

    // The blocks are independent, so several windows and dialogs can be open at the same time.
    if (shell.libraryOpen) {
        SeparateWindow("library", "Match Library", 940, 640, { shell.libraryOpen = false }) {
            // Collecting the progress inside the window means only this window recomposes when
            // analysis progress changes.
            val live by gameVm.analysisProgress.collectAsState()
            HistoryScreen(app, shell, gameVm::openMatch, live, remember(gameVm) { QueueAnalysisRef(gameVm) })
            // An opened list of position IDs waits here as a pending set until it is saved or sent on.
            PendingSetImport(app, { shell.open("sets/$it") }, { shell.positionsOpen = true })
        }
    }
    if (shell.positionsOpen) {
        SeparateWindow("positions", "My positions", 1060, 720, { shell.positionsOpen = false }) {
            PositionsBrowser(app, shell)
        }
    }
    if (shell.statisticsOpen) {
        SeparateWindow("statistics", "Statistics", 780, 760, {
            // Clearing the quiz mode together with the window means a later plain open of
            // statistics does not start in quiz mode.
            shell.statisticsOpen = false
            shell.statisticsQuiz = false
        }) {
            // The initializer runs only when the current ViewModelStoreOwner has no StatsViewModel
            // yet; otherwise the existing one is returned.
            val vm = viewModel { StatsViewModel(app) }
            // This scope is cancelled when the statistics window leaves composition, so a
            // labelTask still running at that moment is cancelled too.
            val scope = rememberCoroutineScope()
            StatsScreen(
                vm = vm,
                app = app,
                quiz = shell.statisticsQuiz,
                onOpenFolder = { id -> shell.openPositions(PositionsPane.Folder(id)) },
                onOpenMistakeBadge = { label ->
                    scope.launch { app.repository.labelTask("mistake_severity", label) }
                    shell.openPositions(PositionsPane.Folder(null))
                },
            )
        }
    }
    if (shell.preferencesOpen) {
        AppDialog("Preferences", 880, 660, { shell.preferencesOpen = false }) {
            PreferencesContent(app, shell)
        }
    }
    if (shell.syncOpen) {
        AppDialog("Sync with phone", 520, 700, { shell.syncOpen = false }) {
            SyncContent(app) { shell.syncOpen = false }
        }
    }
    // Each callback below clears quizSetup first, so the quiz dialog closes before the next screen
    // or route opens.
    shell.quizSetup?.let { setup ->
        AppDialog("Quiz", 620, 680, { shell.quizSetup = null }) {
            QuizMenuScreen(
                app = app,
                preselected = setup.folders,
                preFilter = setup.filter,
                onGameQuiz = { shell.quizSetup = null; shell.open("gamequizmenu") },
                onStats = {
                    shell.quizSetup = null
                    shell.statisticsQuiz = true
                    shell.statisticsOpen = true
                },
                // Straight onto the quiz route for the chosen spec.
                onStart = { spec ->
                    shell.quizSetup = null
                    shell.open("positions/quiz/" + spec.encode())
                },
            )
        }
    }
    if (shell.aboutOpen) {
        AppDialog("About", 620, 680, { shell.aboutOpen = false }) {
            // The value is null until the first emission, so speedTestLine is passed as null and
            // left out until settings arrive.
            val settings by app.settings.settings.collectAsState(null)
            AboutScreen(
                onOpenSpeedTest = { shell.speedTestOpen = true },
                onOpenWelcome = { shell.welcome = false },
                speedTestLine = settings?.let { speedTestLine(it) },
            )
        }
    }
    shell.updateResult?.let { result ->
        AppDialog("Check for updates", 480, 260, { shell.updateResult = null }) {
            val uriHandler = LocalUriHandler.current
            Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val message = when (result) {
                    is UpdateCheck.Result.UpToDate ->
                        "You have the latest version, ${result.current}."
                    is UpdateCheck.Result.Available ->
                        "Version ${result.latest.version} is available; you have ${result.current}." +
                            if (result.latest.notes.isNotBlank()) "\n\n${result.latest.notes}" else ""
                    is UpdateCheck.Result.Failed ->
                        "The check didn't work: ${result.reason}. Try again later, or look at updates.example."
                }
                Text(text = message, style = MaterialTheme.typography.bodyMedium)
                // The weighted spacer takes the leftover height in the Column, so the buttons sit
                // at the bottom of the dialog.
                Spacer(Modifier.weight(1f))
                // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp
                // between them.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    if (result is UpdateCheck.Result.Available) {
                        TextButton(onClick = { shell.updateResult = null }) { Text("Later") }
                        // The download link is opened before the dialog is dismissed, in the same
                        // click.
                        Button(onClick = {
                            uriHandler.openUri(result.latest.url)
                            shell.updateResult = null
                        }) { Text("Download") }
                    } else {
                        Button(onClick = { shell.updateResult = null }) { Text("OK") }
                    }
                }
            }
        }
    }
    // When the speed test was started from Welcome, speedTestAuto makes the main window its owner
    // instead of the Welcome dialog, which that same callback closes.
    if (shell.speedTestOpen) {
        // Closing also clears the automatic-run flag.
        AppDialog(
            "Engine speed test", 680, 620,
            {
                shell.speedTestOpen = false
                shell.speedTestAuto = false
            },
            ownedByMain = shell.speedTestAuto,
        ) {
            // The screen is told whether this is the automatic run.
            SpeedTestScreen(app = app, autoStart = shell.speedTestAuto)
        }
    }
    // A non-null welcome shows the dialog, and its Boolean is passed on as newInstall.
    shell.welcome?.let { newInstall ->
        AppDialog("Welcome", 720, 800, {
            shell.welcome = null
            // Only this close path stores the seen version, and it runs in appScope so the write
            // outlives the dialog; the two WelcomeScreen callbacks below clear welcome directly.
            app.appScope.launch { markSeen(app) }
        }) {
            WelcomeScreen(
                app,
                newInstall,
                {
                    // Clearing welcome while setting both speed test flags swaps the Welcome
                    // dialog for an automatic speed test owned by the main window.
                    shell.welcome = null
                    shell.speedTestAuto = true
                    shell.speedTestOpen = true
                },
                { shell.welcome = null },
            )
        }
    }
}
