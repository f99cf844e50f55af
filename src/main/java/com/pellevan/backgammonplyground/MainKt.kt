/*
 * Sets up the desktop main window. It restores the saved window bounds, keeps one view-model store
 * for the window, and creates the shell, command and status holders once. It reads several
 * settings fields as Compose state and passes all of this, inside the chosen theme, to
 * mainWindowContent. The file also holds small navigation helpers: transition pass-throughs,
 * back-stack options, and starting a new match.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.position.PositionViewModel
import com.pellevan.backgammonplyground.ui.review.PositionShare
import com.pellevan.backgammonplyground.ui.shell.CommandBoard
import com.pellevan.backgammonplyground.ui.shell.ShellState
import com.pellevan.backgammonplyground.ui.shell.StatusBoard
import com.pellevan.backgammonplyground.ui.theme.GammonTheme
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

@Composable
private fun ApplicationScope.mainWindow(
    crash: MutableStateFlow<String?>,
    app: PlyGroundApp,
    pending: ConcurrentLinkedQueue<File>,
    raise: AtomicInteger,
    newInstall: Boolean,
) {
    // Restore the last saved window bounds, falling back to the default size and placement.
    val saved = remember { WindowPrefs.load() }
    // With no saved prefs the window opens at 1280 by 820 dp. A saved width of 1000 with no saved
    // height gives 1000 by 820.
    val size = DpSize((saved?.width ?: 1280).dp, (saved?.height ?: 820).dp)
    // The saved position is used only when both x and y are present. If either is missing, the
    // platform chooses where to place the window.
    val position = if (saved?.x != null && saved.y != null) {
        WindowPosition(saved.x.dp, saved.y!!.dp)
    } else {
        WindowPosition.PlatformDefault
    }
    val state = rememberWindowState(position = position, size = size)
    // Because of remember, one ViewModelStore lives for the whole composition, so view models keep
    // their state across recompositions.
    val owner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    // This is a plain mutable holder that mainWindowContent can read and write.
    val settled = Ref.ObjectRef<Any?>()
    val shell = remember { ShellState(app) }
    val commands = remember { CommandBoard() }
    val status = remember { StatusBoard() }
    // Each settings field is mapped inside remember, so the derived flow is built only once.
    // collectAsState shows the given default until the settings flow emits its first value.
    val errorUnit: State<ErrorUnit> =
        remember { app.settings.settings.map { it.errorUnit } }.collectAsState(ErrorUnit.EQ)
    val checkerStyle: State<CheckerStyle> =
        remember { app.settings.settings.map { it.checkerStyle } }.collectAsState(CheckerStyle.RIMMED)
    val scoreAway: State<Boolean> =
        remember { app.settings.settings.map { it.scoreAway } }.collectAsState(false)
    val cubeSpread: State<Boolean> =
        remember { app.settings.settings.map { it.cubeSpread } }.collectAsState(false)
    val slowModes: State<Boolean> =
        remember { app.settings.settings.map { it.slowModes } }.collectAsState(false)
    val shareDark: State<Boolean> =
        remember { app.settings.settings.map { it.shareDark } }.collectAsState(false)
    // A shared static flag is copied from the current setting on every recomposition. Other code
    // then reads it to decide whether shared pictures use the dark style.
    PositionShare.darkPictures = shareDark.value
    val shareChances: State<Boolean> =
        remember { app.settings.settings.map { it.shareChances } }.collectAsState(true)
    val appTheme: State<AppTheme> =
        remember { app.settings.settings.map { it.appTheme } }.collectAsState(AppTheme.SYSTEM)
    val crashed = crash.collectAsState()
    GammonTheme(appTheme.value) {
        // The enclosing ApplicationScope is passed on as this, together with the crash flow and
        // the queue of pending files.
        mainWindowContent(
            owner, app, shell, commands, status,
            scoreAway, errorUnit, cubeSpread, checkerStyle,
            slowModes, shareDark, shareChances, state, saved, settled,
            this, pending, raise, newInstall, crashed, crash,
        )
    }
}

/**
 * Builds the view model straight from the app and ignores the creation extras.
 */
private fun CreationExtras.createPositionViewModel(app: PlyGroundApp): PositionViewModel =
    PositionViewModel(app)

/**
 * These four helpers return the transition they are given unchanged. The caller chooses the actual
 * enter and exit animations.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.navEnter(none: EnterTransition): EnterTransition =
    none

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navExit(noExit: ExitTransition): ExitTransition =
    noExit

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopEnter(none: EnterTransition): EnterTransition =
    none

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopExit(noExit: ExitTransition): ExitTransition =
    noExit

private fun NavOptionsBuilder.resumeNavOptions() {
    // The back stack is popped down to the "start" route. With launchSingleTop, a destination
    // already on top is not pushed a second time.
    popUpTo("start")
    launchSingleTop = true
}

/**
 * The options are the same as resumeNavOptions: pop to "start" and reuse a single top entry.
 */
private fun NavOptionsBuilder.newMatchNavOptions() {
    popUpTo("start")
    launchSingleTop = true
}

private fun startNewMatch(
    gameVm: GameViewModel,
    nav: NavHostController,
    rules: MatchRules,
    level: CpuLevel,
    mistakes: MistakeRate?,
    engine: EngineKind,
) {
    // The match is set up on the view model before navigating. The game route is then shown with
    // the new rules, CPU level, mistake rate and engine already in place.
    gameVm.newMatch(rules, level, mistakes, engine)
    nav.navigate("game") { newMatchNavOptions() }
}
