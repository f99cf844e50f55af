/*
 * Sets up the main application window in two layers. mainRoot reads the settings states and
 * installs them, along with the app-wide objects, as composition locals. It then calls
 * mainContent, which gets the GameViewModel from the provided owner, opens the main Window and
 * composes the shell's extra windows next to it. The pending queue, raise counter, settled
 * reference and crash flow are only passed through, unchanged, to the close handler and the window
 * content.
 */
package com.pellevan.backgammonplyground

import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pellevan.backgammonplyground.generated.resources.Res
import com.pellevan.backgammonplyground.generated.resources.plyground_logo
import com.pellevan.backgammonplyground.ui.components.LocalCheckerStyle
import com.pellevan.backgammonplyground.ui.components.LocalCubeSpread
import com.pellevan.backgammonplyground.ui.components.LocalErrorUnit
import com.pellevan.backgammonplyground.ui.components.LocalScoreAway
import com.pellevan.backgammonplyground.ui.components.LocalShareChances
import com.pellevan.backgammonplyground.ui.components.LocalShareDark
import com.pellevan.backgammonplyground.ui.components.LocalSlowModes
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.shell.CommandBoard
import com.pellevan.backgammonplyground.ui.shell.LocalCommands
import com.pellevan.backgammonplyground.ui.shell.LocalShell
import com.pellevan.backgammonplyground.ui.shell.LocalStatus
import com.pellevan.backgammonplyground.ui.shell.ShellState
import com.pellevan.backgammonplyground.ui.shell.ShellWindows
import com.pellevan.backgammonplyground.ui.shell.StatusBoard
import com.pellevan.backgammonplyground.ui.theme.LocalDarkTheme
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.painterResource

// Provides the app-wide composition locals (view model owner, app, shell,
// commands, status and the analysis settings) around the main window.
@Composable
private fun mainRoot(
    owner: ViewModelStoreOwner,
    app: PlyGroundApp,
    shell: ShellState,
    commands: CommandBoard,
    status: StatusBoard,
    scoreAwayState: State<Boolean>,
    errorUnitState: State<ErrorUnit>,
    cubeSpreadState: State<Boolean>,
    checkerStyleState: State<CheckerStyle>,
    slowModesState: State<Boolean>,
    shareDarkState: State<Boolean>,
    shareChancesState: State<Boolean>,
    state: WindowState,
    saved: WindowPrefs.Saved,
    settled: Ref.ObjectRef<Deferred<Unit>?>,
    thisApplication: ApplicationScope,
    pending: ConcurrentLinkedQueue<String>,
    raise: AtomicInteger,
    newInstall: Boolean,
    crashedState: State<String?>,
    crash: MutableStateFlow<String?>
) {
    // Reading the theme local here ties this composable to theme changes, so a switch between
    // light and dark recomposes it with the new value.
    val dark = LocalDarkTheme.current
    // Keyed on dark, so the effect runs on first composition and again on every theme change,
    // cancelling the previous run.
    LaunchedEffect(dark) { applyDarkTheme(dark) }
    // The settings are read through .value inside composition, so a change to any of those states
    // recomposes this call and provides the new value to everything below.
    CompositionLocalProvider(
        LocalViewModelStoreOwner provides owner,
        LocalApp provides app,
        LocalShell provides shell,
        LocalCommands provides commands,
        LocalStatus provides status,
        LocalScoreAway provides scoreAwayState.value,
        LocalErrorUnit provides errorUnitState.value,
        LocalCubeSpread provides cubeSpreadState.value,
        LocalCheckerStyle provides checkerStyleState.value,
        LocalSlowModes provides slowModesState.value,
        LocalShareDark provides shareDarkState.value,
        LocalShareChances provides shareChancesState.value,
        LocalMinimumInteractiveComponentSize provides 24.dp,
    ) {
        // Must stay inside the provider block, because viewModel() in mainContent looks up
        // LocalViewModelStoreOwner and would not find the given owner outside it.
        mainContent(app, state, shell, saved, settled, owner, thisApplication, pending,
            raise, newInstall, crashedState, crash)
    }
}

/**
 * Gets the view model and composes the main window and the shell windows as siblings within the
 * application scope.
 */
@Composable
private fun mainContent(
    app: PlyGroundApp,
    state: WindowState,
    shell: ShellState,
    saved: WindowPrefs.Saved,
    settled: Ref.ObjectRef<Deferred<Unit>?>,
    owner: ViewModelStoreOwner,
    thisApplication: ApplicationScope,
    pending: ConcurrentLinkedQueue<String>,
    raise: AtomicInteger,
    newInstall: Boolean,
    crashedState: State<String?>,
    crash: MutableStateFlow<String?>
) {
    // The initializer runs only when the owner's store has no GameViewModel yet, so recompositions
    // reuse the same instance; this inside the lambda is the CreationExtras.
    val vm: GameViewModel = viewModel { gameViewModelInitializer(app, this) }

    // The close handler is rebuilt from mainCloseRequest on every recomposition, using the current
    // window state and saved prefs.
    Window(
        state = state,
        onCloseRequest = mainCloseRequest(
            state = state,
            saved = saved,
            settled = settled,
            owner = owner,
            app = app,
            thisApplication = thisApplication
        ),
        title = "Backgammon PlyGround 0.5.1 (A0.10.9)",
        icon = painterResource(Res.drawable.plyground_logo),
        onPreviewKeyEvent = ::mainPreviewKeyEvent,
    ) {
        // Gets the same vm and settled reference as the close handler, so the window content and
        // the close path work on shared objects.
        mainWindowContent(shell, saved, state, pending, raise, app, vm, settled, owner,
            thisApplication, newInstall, crashedState, crash)
    }
    // Placed outside the Window content block, so the shell's windows are separate top-level
    // windows rather than children of the main window, yet they use the same vm.
    ShellWindows(shell, vm)
}
