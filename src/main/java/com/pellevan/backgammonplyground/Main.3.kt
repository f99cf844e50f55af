/*
 * Composes the main desktop window: it sets a minimum frame size, hands the window to the shell
 * state, starts one-time effects and installs the menu bar above a themed surface. A remembered
 * flow fed by the shared raise counter is collected as state, and each change of its wakeup count
 * restarts the handler that receives the pending queue. The surface hosts the main frame plus a
 * crash dialog driven by the crash flow; dismissing it writes null back to that flow.
 */
package com.pellevan.backgammonplyground

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.shell.AppMenuBar
import com.pellevan.backgammonplyground.ui.shell.MainFrame
import com.pellevan.backgammonplyground.ui.shell.ShellState
import java.awt.Dimension
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/** Shows the main frame and, while a crash is pending, a dialog that clears it when dismissed. */
@Composable
private fun crashAwareContent(
    shell: ShellState,
    gameVm: GameViewModel,
    app: PlyGroundApp,
    newInstall: Boolean,
    crashed: State<Throwable?>,
    crash: MutableStateFlow<Throwable?>,
) {
    MainFrame(shell = shell, gameViewModel = gameVm) {
        mainFrameContent(app = app, shell = shell, gameVm = gameVm, newInstall = newInstall)
    }

    // The dialog exists only while crashOf yields a throwable. The dismiss lambda is remembered
    // per crash flow, so recompositions reuse it.
    crashOf(crashed)?.let { trace ->
        val dismiss = remember(crash) { { crash.value = null } }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { crashConfirm(crash = crash) },
            dismissButton = { crashDismiss(crash = crash) },
            title = { Text("BackgammonPlyGround") },
            text = { crashText(error = trace) },
        )
    }
}

@Composable
private fun mainWindowContent(
    shell: ShellState,
    saved: WindowPrefs.Saved?,
    state: WindowState,
    pending: ConcurrentLinkedQueue<String>,
    raise: AtomicInteger,
    app: PlyGroundApp,
    gameVm: GameViewModel,
    settled: Ref.ObjectRef<Dimension?>,
    owner: MainWindowOwner,
    thisApplication: ApplicationScope,
    newInstall: Boolean,
    crashed: State<Throwable?>,
    crash: MutableStateFlow<Throwable?>,
    frame: FrameWindowScope,
) {
    // Reassigned on every composition, so the frame can never be resized below 900 by 600.
    frame.window.minimumSize = Dimension(900, 600)
    // SideEffect runs after each successful composition, so the shell always holds the current
    // window.
    SideEffect {
        shell.setMainWindow(frame.window)
    }
    // Keyed on Unit, so this runs once when the window enters composition.
    LaunchedEffect(Unit) { settleEffect(settled = settled, state = state) }
    // Skipped when no preferences were saved or they did not record a maximized window.
    if (saved?.maximized == true) LaunchedEffect(Unit) { windowStateEffect(state = state) }
    // The DisposableEffectScope is passed on so frameEffect can supply the cleanup that runs when
    // the window leaves composition.
    DisposableEffect(Unit) { frameEffect(frame = frame, raise = raise, pending = pending, scope = this) }
    // The flow is remembered so collection is not restarted on recomposition; the value reads 0
    // until the first emission.
    val wakeups = remember { flow { wakeupsBody(raise = raise) } }.collectAsState(initial = 0)
    // Each new key cancels the running handler and launches a fresh one.
    LaunchedEffect(wakeupCount(wakeups = wakeups)) { wakeupHandler(app = app, frame = frame, pending = pending, wakeups = wakeups) }
    val exit = remember(state) { { windowAction(state = state) } }
    AppMenuBar(frame = frame, shell = shell, game = gameVm, onExit = exit) {
        menuCallback(state = state, saved = saved, settled = settled, owner = owner, app = app, thisApplication = thisApplication)
    }
    // Fills the whole window with the theme background.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        crashAwareContent(shell = shell, gameVm = gameVm, app = app, newInstall = newInstall, crashed = crashed, crash = crash)
    }
}
