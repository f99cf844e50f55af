/*
 * Starts the desktop app and wires its in-window navigation. main keeps one running copy: when the
 * lock is taken and the launch args reach the running copy, it exits at once. Otherwise its own
 * args and any handed over later share one queue, and a counter is bumped per hand-off; both go to
 * appContent with the crash flow. AppNav turns app-wide flows (navigation requests, pasted or sent
 * positions, deep-dive, set, import and match requests) into navigation or shell panel changes,
 * clearing each pending value once it is used.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.defaultViewModelCreationExtras
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.savedstate.read
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.generated.resources.Res
import com.pellevan.backgammonplyground.generated.resources.plyground_logo
import com.pellevan.backgammonplyground.ui.components.BackgroundMatchLabel
import com.pellevan.backgammonplyground.ui.components.LocalCheckerStyle
import com.pellevan.backgammonplyground.ui.components.LocalCubeSpread
import com.pellevan.backgammonplyground.ui.components.LocalErrorUnit
import com.pellevan.backgammonplyground.ui.components.LocalScoreAway
import com.pellevan.backgammonplyground.ui.components.LocalShareChances
import com.pellevan.backgammonplyground.ui.components.LocalShareDark
import com.pellevan.backgammonplyground.ui.components.LocalSlowModes
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveScreen
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveViewModel
import com.pellevan.backgammonplyground.ui.game.GameScreen
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.position.PositionScreen
import com.pellevan.backgammonplyground.ui.position.PositionViewModel
import com.pellevan.backgammonplyground.ui.positions.GameQuizMenuScreen
import com.pellevan.backgammonplyground.ui.positions.GameQuizSpec
import com.pellevan.backgammonplyground.ui.positions.PositionDetailScreen
import com.pellevan.backgammonplyground.ui.positions.QuizScreen
import com.pellevan.backgammonplyground.ui.positions.QuizSpec
import com.pellevan.backgammonplyground.ui.positions.QuizViewModel
import com.pellevan.backgammonplyground.ui.review.BlunderScreen
import com.pellevan.backgammonplyground.ui.review.BlunderViewModel
import com.pellevan.backgammonplyground.ui.review.PositionShare
import com.pellevan.backgammonplyground.ui.review.ReviewScreen
import com.pellevan.backgammonplyground.ui.review.ReviewViewModel
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import com.pellevan.backgammonplyground.ui.sets.SetScreen
import com.pellevan.backgammonplyground.ui.shell.AppMenuBar
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.CommandBoard
import com.pellevan.backgammonplyground.ui.shell.LocalCommands
import com.pellevan.backgammonplyground.ui.shell.LocalShell
import com.pellevan.backgammonplyground.ui.shell.LocalStatus
import com.pellevan.backgammonplyground.ui.shell.MainFrame
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import com.pellevan.backgammonplyground.ui.shell.ShellState
import com.pellevan.backgammonplyground.ui.shell.ShellWindows
import com.pellevan.backgammonplyground.ui.shell.StartScreen
import com.pellevan.backgammonplyground.ui.shell.StatusBoard
import com.pellevan.backgammonplyground.ui.shell.backLabel
import com.pellevan.backgammonplyground.ui.theme.GammonTheme
import com.pellevan.backgammonplyground.ui.theme.LocalDarkTheme
import org.jetbrains.compose.resources.painterResource
import java.awt.Dimension
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.UIManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

fun main(args: Array<String>) {
    // Keep Skiko's global look-and-feel off; the menu fonts and colours are set below.
    System.setProperty("skiko.rendering.laf.global", "false")
    // Single instance: if a copy is already running, hand it our launch args and exit.
    val pending = ConcurrentLinkedQueue<String>()
    // Bumped once per hand-off in onSecondInstance, from another thread, hence atomic; appContent
    // reads it.
    val raise = AtomicInteger(0)
    if (!SingleInstance.acquire { onSecondInstance(pending, raise, it) }) {
        // If the hand-off fails, startup carries on as a normal instance. The running copy has
        // another folder: an existing file goes as its absolute path, a position ID as typed.
        if (SingleInstance.send(args.map { a -> File(a).takeIf { it.exists() }?.absolutePath ?: a })) return
    }
    // True when the data dir has no settings file yet, i.e. a first launch.
    val newInstall = !DataDirs.file("settings.preferences_pb").exists()
    // Enlarge the Swing menu fonts before any UI is composed.
    listOf(
        "MenuBar.font",
        "Menu.font",
        "MenuItem.font",
        "CheckBoxMenuItem.font",
        "MenuItem.acceleratorFont",
        "CheckBoxMenuItem.acceleratorFont",
        "Menu.acceleratorFont",
        "RadioButtonMenuItem.font",
        "RadioButtonMenuItem.acceleratorFont",
    ).forEach { key ->
        val base = UIManager.getFont(key) ?: return@forEach
        // deriveFont(float) keeps the family and style and only sets the size to 14 points; keys
        // with no font are skipped.
        UIManager.put(key, base.deriveFont(14f))
    }
    MenuColours.apply(false)
    val app = PlyGroundApp()
    // Queue our own launch args alongside any handed over by later instances.
    pending.addAll(args)
    // A crash from any thread is stored here for the UI to show.
    val crash = MutableStateFlow<Throwable?>(null)
    // Set before application starts, so failures during the first composition are also stored.
    AppLog.onCrash = { onCrash(crash, it) }
    application { appContent(crash, app, pending, raise, newInstall, this@application) }
}

@Composable
fun AppNav(
    app: PlyGroundApp,
    shell: ShellState,
    gameVm: GameViewModel,
    newInstall: Boolean,
) {
    val positionVm: PositionViewModel = viewModel { createPositionViewModel(app) }
    val nav = rememberNavController()

    // Navigation requests from elsewhere in the app.
    LaunchedEffect(Unit) {
        // "start" pops back to the start screen, "game" sits right above it, and any other route
        // is pushed once: the same route sent twice does not stack two entries.
        app.navRequests.collect(RouteCollector(nav))
    }
    // Positions pasted from any screen.
    LaunchedEffect(Unit) {
        app.pasteXgid.collect { text ->
            positionVm.openSent(text, null)
            // The route check stops a second position entry being pushed when that screen is
            // already showing.
            if (nav.currentDestination?.route != "position") nav.navigate("position")
        }
    }

    // A deep-dive request: record it and open the deep-dive view.
    val ddReq by app.pendingDeepDive.collectAsState()
    LaunchedEffect(ddReq) {
        val r = ddReq ?: return@LaunchedEffect
        // Clearing first lets an equal request fire again later. The body never suspends, so it
        // finishes before the null value recomposes and restarts the effect, which then returns at
        // once.
        app.pendingDeepDive.value = null
        app.deepDive = r
        app.deepDives[r.id] = r
        shell.bringMainForward()
        nav.navigate("deepdive")
    }

    // A pending set opens the library.
    val pendingSet by app.pendingSet.collectAsState()
    // Keyed on the boolean, so this fires only when the value goes from null to non-null; one set
    // replacing another without a null between does not re-run it.
    LaunchedEffect(pendingSet != null) { if (pendingSet != null) shell.libraryOpen = true }

    // A sent position opens on the position screen.
    val pendingAnalyze by app.pendingAnalyze.collectAsState()
    LaunchedEffect(pendingAnalyze) {
        val fen = pendingAnalyze ?: return@LaunchedEffect
        app.pendingAnalyze.value = null
        val played = app.pendingAnalyzePlayed
        // Read and cleared together so the played move belongs only to this position.
        app.pendingAnalyzePlayed = null
        positionVm.openSent(fen, played)
        if (nav.currentDestination?.route != "position") nav.navigate("position")
    }

    // True while a match is unfinished.
    val gameState by gameVm.state.collectAsState()
    // False when there is no match or it is over.
    val hasMatch = gameState.match?.let { !it.isOver } ?: false

    // A pending import opens the positions panel.
    val pendingImport by app.pendingImport.collectAsState()
    LaunchedEffect(pendingImport != null) { if (pendingImport != null) shell.positionsOpen = true }

    // Pending matches open the library.
    val pendingMatches by app.pendingMatches.collectAsState()
    LaunchedEffect(pendingMatches != null) { if (pendingMatches != null) shell.libraryOpen = true }

    // If the welcome was never seen, show it on a new install once settings have loaded.
    LaunchedEffect(Unit) {
        // first() suspends until settings have emitted once; welcome is only written when
        // welcomeSeen is empty, and stays untouched otherwise.
        val s = app.settings.settings.first()
        if (s.welcomeSeen.isEmpty()) shell.welcome = newInstall
    }

    // Destinations switch without animation.
    val noEnter = EnterTransition.None
    val noExit = ExitTransition.None
    NavHost(
        navController = nav,
        startDestination = "start",
        enterTransition = { noEnter },
        exitTransition = { noExit },
        popEnterTransition = { noEnter },
        popExitTransition = { noExit },
    ) { appNavGraph(app, gameVm, hasMatch, nav, positionVm, shell, this) }

    // Back is swallowed on the game screen.
    val backEntry by nav.currentBackStackEntryAsState()
    // The empty handler consumes Back, so the game entry is never popped this way.
    BackHandler(backEntry?.destination?.route == "game") { }
    // The chip for library analysis, over the top of every destination but the game screen; a
    // click opens Data and help, where each match has its Stop button.
    BackgroundMatchLabel(app, backEntry?.destination?.route == "game") { shell.openPreferences(SettingsGroup.DATA) }

    // Every view other than start and game registers Close view, labelled with where Back leads.
    backEntry?.destination?.route?.let { route ->
        if (route != "start" && route != "game") {
            // With a single entry on the stack the previous route is null, and backLabel receives
            // that null.
            RegisterCommand(
                Cmd.CLOSE_VIEW,
                label = backLabel(nav.previousBackStackEntry?.destination?.route),
            ) { nav.popBackStack() }
        }
    }
}

/** Queues args handed over by another instance and asks for the window to be raised. */
private fun onSecondInstance(pending: ConcurrentLinkedQueue<String>, raise: AtomicInteger, list: List<String>): Boolean {
    pending.addAll(list)
    raise.incrementAndGet()
    // Always true, whatever the list holds.
    return true
}

/** Stores a crash from any thread for the UI to show. */
private fun onCrash(crash: MutableStateFlow<Throwable?>, throwable: Throwable) {
    // StateFlow accepts writes from any thread; a later crash replaces an earlier one.
    crash.value = throwable
}

/*
 * Sets up the desktop main window. It restores the saved window bounds, keeps one view-model store
 * for the window, and creates the shell, command and status holders once. It reads several
 * settings fields as Compose state and passes all of this, inside the chosen theme, to
 * mainWindowContent. The file also holds small navigation helpers: transition pass-throughs,
 * back-stack options, and starting a new match.
 */
@Composable
private fun appContent(
    crash: MutableStateFlow<Throwable?>,
    app: PlyGroundApp,
    pending: ConcurrentLinkedQueue<String>,
    raise: AtomicInteger,
    newInstall: Boolean,
    thisApplication: ApplicationScope,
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
    val owner = remember { MainViewModelStoreOwner() }
    // This is a plain mutable holder that mainWindowContent can read and write; remembered, so the
    // size settled after start is still there when the window is closed.
    val settled = remember { Ref.ObjectRef<DpSize?>() }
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
        remember { app.settings.settings.map { it.showCubeSpread } }.collectAsState(false)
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
        // The enclosing ApplicationScope is passed on, together with the crash flow and the queue
        // of pending files.
        mainRoot(
            owner, app, shell, commands, status,
            scoreAway, errorUnit, cubeSpread, checkerStyle,
            slowModes, shareDark, shareChances, state, saved, settled,
            thisApplication, pending, raise, newInstall, crashed, crash,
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

/*
 * Sets up the main application window in two layers. mainRoot reads the settings states and
 * installs them, along with the app-wide objects, as composition locals. It then calls
 * mainContent, which gets the GameViewModel from the provided owner, opens the main Window and
 * composes the shell's extra windows next to it. The pending queue, raise counter, settled
 * reference and crash flow are only passed through, unchanged, to the close handler and the window
 * content.
 */
// Provides the app-wide composition locals (view model owner, app, shell,
// commands, status and the analysis settings) around the main window.
@Composable
private fun mainRoot(
    owner: MainViewModelStoreOwner,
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
    saved: WindowPrefs.Saved?,
    settled: Ref.ObjectRef<DpSize?>,
    thisApplication: ApplicationScope,
    pending: ConcurrentLinkedQueue<String>,
    raise: AtomicInteger,
    newInstall: Boolean,
    crashedState: State<Throwable?>,
    crash: MutableStateFlow<Throwable?>
) {
    // Reading the theme local here ties this composable to theme changes, so a switch between
    // light and dark recomposes it with the new value.
    val dark = LocalDarkTheme.current
    // Keyed on dark, so the effect runs on first composition and again on every theme change,
    // cancelling the previous run.
    LaunchedEffect(dark) { ApplyMenuColours(dark)() }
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
    saved: WindowPrefs.Saved?,
    settled: Ref.ObjectRef<DpSize?>,
    owner: MainViewModelStoreOwner,
    thisApplication: ApplicationScope,
    pending: ConcurrentLinkedQueue<String>,
    raise: AtomicInteger,
    newInstall: Boolean,
    crashedState: State<Throwable?>,
    crash: MutableStateFlow<Throwable?>
) {
    // The initializer runs only when the owner's store has no GameViewModel yet, so recompositions
    // reuse the same instance; this inside the lambda is the CreationExtras.
    val vm: GameViewModel = viewModel { GameViewModel(app) }

    // The close handler is rebuilt from mainCloseRequest on every recomposition, using the current
    // window state and saved prefs.
    Window(
        state = state,
        onCloseRequest = QuitAction(
            state = state,
            saved = saved,
            settled = settled,
            owner = owner,
            app = app,
            thisApplication = thisApplication
        ),
        title = "Backgammon PlyGround 0.5.1 (A0.10.9)",
        icon = painterResource(Res.drawable.plyground_logo),
        onPreviewKeyEvent = KeyShortcutFilter,
    ) {
        // Gets the same vm and settled reference as the close handler, so the window content and
        // the close path work on shared objects.
        mainWindowContent(shell, saved, state, pending, raise, app, vm, settled, owner,
            thisApplication, newInstall, crashedState, crash, this)
    }
    // Placed outside the Window content block, so the shell's windows are separate top-level
    // windows rather than children of the main window, yet they use the same vm.
    ShellWindows(shell, vm)
}

/*
 * Composes the main desktop window: it sets a minimum frame size, hands the window to the shell
 * state, starts one-time effects and installs the menu bar above a themed surface. A remembered
 * flow fed by the shared raise counter is collected as state, and each change of its wakeup count
 * restarts the handler that receives the pending queue. The surface hosts the main frame plus a
 * crash dialog driven by the crash flow; dismissing it writes null back to that flow.
 */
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
    MainFrame(shell = shell, gameVm = gameVm) {
        AppNav(app = app, shell = shell, gameVm = gameVm, newInstall = newInstall)
    }

    // The dialog exists only while the crash flow holds a throwable. The dismiss lambda is
    // remembered per crash flow, so recompositions reuse it.
    crashed.value?.let { trace ->
        val dismiss = remember(crash) { { crash.value = null } }
        AlertDialog(
            onDismissRequest = dismiss,
            // Saving the log also clears the crash, so a later error can be shown.
            confirmButton = {
                TextButton(onClick = {
                    crash.value = null
                    AppLog.sendReport().let { showMessage("Log saved to ${it.path}") }
                }) { Text("Save log") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Close") } },
            title = { Text("BackgammonPlyGround") },
            text = {
                Text("${trace.javaClass.simpleName}: ${trace.message ?: "no message"}\n\nIt was written to the log. The app may still work; if it doesn't, restart it. Send the log to help fix it.")
            },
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
    settled: Ref.ObjectRef<DpSize?>,
    owner: MainViewModelStoreOwner,
    thisApplication: ApplicationScope,
    newInstall: Boolean,
    crashed: State<Throwable?>,
    crash: MutableStateFlow<Throwable?>,
    frame: FrameWindowScope,
) {
    // Reassigned on every composition, so the frame can never be resized below 900 by 600.
    frame.window.minimumSize = Dimension(WindowPrefs.MIN_WIDTH, WindowPrefs.MIN_HEIGHT)
    // SideEffect runs after each successful composition, so the shell always holds the current
    // window.
    SideEffect {
        shell.mainWindow = frame.window
    }
    // Keyed on Unit, so this runs once when the window enters composition.
    LaunchedEffect(Unit) { SettleWindowSize(settled = settled, state = state)() }
    // Skipped when no preferences were saved or they did not record a maximized window.
    if (saved?.maximized == true) LaunchedEffect(Unit) { MaximizeWindow(state = state)() }
    // The flow is remembered so collection is not restarted on recomposition; the value reads 0
    // until the first emission.
    val wakeups = remember { wakeups(raise = raise) }.collectAsState(initial = 0)
    val fullScreen = remember(state) { ToggleFullScreen(state = state) }
    AppMenuBar(frame = frame, shell = shell, game = gameVm, onFullScreen = fullScreen) {
        quit(state = state, saved = saved, settled = settled, owner = owner, app = app, thisApplication = thisApplication)
    }
    // Files dropped anywhere on the window join the pending queue.
    val drop = remember { FileDropTarget(raise = raise, pending = pending) }
    // Fills the whole window with the theme background.
    Surface(
        modifier = Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = drop),
        color = MaterialTheme.colorScheme.background,
    ) {
        crashAwareContent(shell = shell, gameVm = gameVm, app = app, newInstall = newInstall, crashed = crashed, crash = crash)
    }
    // Each new key cancels the running handler and launches a fresh one. It comes after the
    // content, so the navigation's collectors already listen when the launch arguments are opened.
    LaunchedEffect(wakeups.value) { OpenPendingFiles(app = app, windowScope = frame, pending = pending, wakeups = wakeups)() }
}

/*
 * Sets up the app's navigation graph. appNavGraph registers each route string and its typed
 * arguments, then hands each destination to a screen function along with the shared app, view
 * models, shell state and nav controller. Each navArgument is set up by its own helper. The
 * setquiz, gamequiz and positions/quiz routes declare no argument list, so their spec is read as a
 * plain string. quizRoute builds one QuizViewModel per spec from the current ViewModelStoreOwner
 * and passes it, with back and selection callbacks, to the shared QuizScreen.
 */
/**
 * Inside each composable lambda, `this` is the destination's AnimatedContentScope, which is passed
 * to the screen together with the back stack entry.
 */
private fun appNavGraph(
    app: PlyGroundApp,
    gameVm: GameViewModel,
    hasMatch: Boolean,
    nav: NavHostController,
    positionVm: PositionViewModel,
    shell: ShellState,
    navGraph: NavGraphBuilder
) {
    navGraph.composable("start") { entry ->
        startDestination(app, gameVm, hasMatch, nav, this, entry)
    }
    navGraph.composable("game") { entry ->
        gameDestination(gameVm, nav, this, entry)
    }
    // The id is a required path segment, while game, mistakes, marks and markedOnly travel as
    // query parameters after the question mark.
    navGraph.composable(
        route = "review/{id}?game={game}&mistakes={mistakes}&marks={marks}&markedOnly={markedOnly}",
        arguments = listOf(
            navArgument("id") { longArgument(this) },
            navArgument("game") { intArgument(this) },
            navArgument("mistakes") { mistakesArgument(this) },
            navArgument("marks") { marksArgument(this) },
            navArgument("markedOnly") { markedOnlyArgument(this) }
        )
    ) { entry ->
        reviewDestination(app, nav, this, entry)
    }
    navGraph.composable(
        "blunder/{id}?marked={marked}",
        arguments = listOf(
            navArgument("id") { blunderIdArgument(this) },
            navArgument("marked") { blunderMarkedArgument(this) }
        ),
        content = blunderDestination(app, nav),
    )
    navGraph.composable("position", content = positionDestination(positionVm))
    navGraph.composable(
        "positions/item/{id}",
        arguments = listOf(navArgument("id") { positionItemIdArgument(this) }),
        content = positionItemDestination(app, nav, shell),
    )
    // Collection-scoped set.
    navGraph.composable(
        "sets/{id}",
        arguments = listOf(navArgument("id") { setIdArgument(this) }),
        content = setDestination(app, nav),
    )
    // Collection-scoped item — carries the set.
    navGraph.setItemDestination(app, nav, shell)
    // With no navArgument list, spec arrives as a string segment that the screen parses itself.
    navGraph.setQuizDestination(app, nav)
    // Match-scoped quiz menu.
    navGraph.gameQuizDestination(app, nav)
    navGraph.gameQuizRunnerDestination(app, nav)
    navGraph.composable("deepdive") { entry ->
        deepDiveDestination(app, nav, shell, this, entry)
    }
    // Positions quiz — the shared QuizScreen with a QuizViewModel per spec.
    navGraph.composable("positions/quiz/{spec}") { entry ->
        quizRoute(app, nav, this, entry)
    }
}

// The ViewModel is keyed by spec so each quiz set gets its own instance.
@Composable
private fun quizRoute(app: PlyGroundApp, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // If the arguments bundle or the spec is absent, this falls back to an empty spec rather than
    // throwing.
    val spec = entry.arguments?.read { getString("spec") } ?: ""
    // The prefix keeps these entries apart from other ViewModels in the same store, so spec "abc"
    // is stored under "quiz-abc".
    val quizKey = "quiz-$spec"
    // Inside a NavHost destination this is the back stack entry, so the ViewModel lives as long as
    // that entry.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val builder = InitializerViewModelFactoryBuilder().apply {
        // This initializer runs only when the store has no QuizViewModel under quizKey, so
        // returning to the same spec reuses the existing instance.
        addInitializer(QuizViewModel::class) { quizViewModelFor(app, spec, this) }
    }
    val vm: QuizViewModel = viewModel(
        QuizViewModel::class,
        owner,
        quizKey,
        builder.build(),
        owner.defaultViewModelCreationExtras
    )
    // Keying remember on nav keeps the same lambda across recompositions and rebuilds it only if
    // the controller changes.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // The selected Long is forwarded unchanged to navigatePosition, which opens that position.
    val onQuizSelected: (Long) -> Unit = remember(nav) { { v -> navigatePosition(nav, v) } }
    QuizScreen(vm, onBack, onQuizSelected)
}

/*
 * Supplies the navigation destinations for a Compose navigation host: a start screen, a game
 * screen and a review screen, each fed callbacks that navigate by route strings. The review
 * helpers build routes of the form review/{id} with optional query parameters. The argument
 * builders give those parameters their types and defaults. reviewDestination reads the parameters
 * back from the back stack entry and creates a ReviewViewModel keyed by all of them.
 */
/**
 * The start destination: the start screen with its new-game and start-match callbacks.
 */
@Composable
private fun startDestination(
    app: PlyGroundApp,
    gameVm: GameViewModel,
    hasMatch: Boolean,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Remembered so the callbacks keep their identity across recompositions.
    val onNewGame = remember(nav) { { nav.navigate("game") { resumeNavOptions() } } }
    // Keyed on both the view model and the controller, so the lambda is rebuilt if either changes;
    // it forwards the four chosen settings to startMatch unchanged.
    val onStartMatch = remember(gameVm, nav) {
        { length: MatchRules, cpuLevel: CpuLevel, mistakeRate: MistakeRate, engineKind: EngineKind ->
            startNewMatch(gameVm, nav, length, cpuLevel, mistakeRate, engineKind)
        }
    }
    StartScreen(
        app = app,
        gameVm = gameVm,
        hasMatch = hasMatch,
        onContinue = onNewGame,
        onStart = onStartMatch,
    )
}

/** Opens the review of a match with marks shown. */
private fun reviewNavigate(nav: NavHostController, id: Long) {
    // Omitted parameters take their declared defaults: game becomes 0, which reviewDestination
    // reads as no specific game, and mistakes and markedOnly become false.
    nav.navigate("review/$id?marks=true")
}

/** Opens the review of a match at the given game, showing mistakes and marks. */
private fun reviewMistakesNavigate(nav: NavHostController, id: Long, game: Int) {
    nav.navigate("review/$id?game=$game&mistakes=true&marks=true")
}

/** Opens the review of a match at the given game, showing only marked positions. */
private fun reviewMarkedNavigate(nav: NavHostController, id: Long, game: Int) {
    // Sets markedOnly without mistakes, so the resulting ViewModel key differs from the mistakes
    // route for the same id and game.
    nav.navigate("review/$id?game=$game&marks=true&markedOnly=true")
}

/**
 * Pops back to the existing start entry without removing it, so leaving a game never rebuilds the
 * start destination.
 */
@Composable
private fun gameDestination(
    gameVm: GameViewModel,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Remembered so the drawer callbacks keep their identity across recompositions.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack("start", false) } }
    // These three are keyed only on the controller; their lambdas call the review helpers above
    // with the match id and, where given, the game.
    val onOpenReview = remember(nav) { { id: Long -> reviewNavigate(nav, id) } }
    val onReviewMistakes = remember(nav) { { id: Long, g: Int -> reviewMistakesNavigate(nav, id, g) } }
    val onReviewMarked = remember(nav) { { id: Long, g: Int -> reviewMarkedNavigate(nav, id, g) } }
    GameScreen(
        gameVm = gameVm,
        onBack = onBack,
        // Each of these opens the full-screen review; the game-specific ones start at that game.
        onOpenReview = onOpenReview,
        onReviewMistakes = onReviewMistakes,
        onReviewMarked = onReviewMarked,
    )
}

/**
 * Reads the review parameters from the entry and shows the review screen, which pops one entry
 * when closed.
 */
@Composable
private fun reviewDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Falls back to 0 only when the entry has no arguments at all.
    val id = entry.arguments?.read { getLong("id") } ?: 0L
    // A game index of 0 means no specific game.
    val game = entry.arguments?.read { getInt("game") }?.takeIf { it > 0 }
    // Each flag falls back to false when the entry has no arguments.
    val mistakes = entry.arguments?.read { getBoolean("mistakes") } ?: false
    val marksOn = entry.arguments?.read { getBoolean("marks") } ?: false
    val markedOnly = entry.arguments?.read { getBoolean("markedOnly") } ?: false
    // All arguments are part of the key so opening the review with different arguments creates a
    // fresh ViewModel instead of reusing the previous one.
    val reviewKey = "review-$id-$game-$mistakes-$marksOn-$markedOnly"
    // For example, id 7 with marks only gives the key review-7-null-false-true-false, because a
    // game of 0 becomes null before the key is built.
    val vm: ReviewViewModel = viewModel(key = reviewKey) {
        createReviewViewModel(app, id, game, mistakes, marksOn, markedOnly, this)
    }
    // Remembered so the callback keeps its identity across recompositions.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    ReviewScreen(vm, onBack)
}

// ── nav-argument builders ──

private fun longArgument(builder: NavArgumentBuilder) {
    // No default is set, so every review route has to carry the id in its path.
    builder.type = NavType.LongType
}

private fun intArgument(builder: NavArgumentBuilder) {
    // The default of 0 is the value that reviewDestination turns into no specific game.
    builder.type = NavType.IntType
    builder.defaultValue = 0
}

private fun mistakesArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
    // A default of false lets routes leave this flag out entirely.
    builder.defaultValue = false
}

private fun marksArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
    // A default of false lets routes leave this flag out entirely.
    builder.defaultValue = false
}

private fun markedOnlyArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType
    // A default of false lets routes leave this flag out entirely.
    builder.defaultValue = false
}

// ── ViewModel initializers ──

// `extras` is the initializer's CreationExtras receiver.
private fun createReviewViewModel(
    app: PlyGroundApp,
    id: Long,
    game: Int?,
    mistakes: Boolean,
    marksOn: Boolean,
    markedOnly: Boolean,
    extras: CreationExtras,
): ReviewViewModel = ReviewViewModel(app, id, game, mistakes, marksOn, markedOnly)

/*
 * Builds composable destinations for the blunder, position, position-detail and set routes,
 * together with the typed argument builders those routes use. Each destination reads its route
 * arguments from the back stack entry, falling back to 0L or false when the arguments are null. It
 * wraps its navigation actions in remember so that callbacks keep their identity across
 * recompositions, then passes them to the screen composable.
 */
// This file shows part of the navigation graph: the composable routes for the
// blunder, position and set screens, and the argument builders they use.

private val blunderIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/**
 * The default of false lets a route leave out marked; the destination also falls back to false
 * when the arguments are null.
 */
private val blunderMarkedArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.BoolType
    defaultValue = false
}

/**
 * The initializer only runs when no view model exists under the key. For example, id 42 with
 * marked true yields key "blunder-42-true", so that pair always resolves to the same instance from
 * the entry's store.
 */
private fun blunderDestination(
    app: PlyGroundApp,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val id = entry.arguments?.read { getLong("id") } ?: 0L
    val marked = entry.arguments?.read { getBoolean("marked") } ?: false
    // One view model per (id, marked) pair.
    val key = "blunder-$id-$marked"
    val initializer: CreationExtras.() -> BlunderViewModel = remember(app, id, marked) {
        { BlunderViewModel(app, id, marked) }
    }
    val vm = viewModel(key = key, initializer = initializer)
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    BlunderScreen(vm, onBack)
}

/**
 * The entry is ignored and every visit shares the PositionViewModel passed in, so its state
 * outlives this back stack entry.
 */
private fun positionDestination(
    positionVm: PositionViewModel,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PositionScreen(positionVm)
}

private val positionItemIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/**
 * The preferences callback always opens the positions settings group, whatever id is shown.
 */
private fun positionItemDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    shell: ShellState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val id = entry.arguments?.read { getLong("id") } ?: 0L
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onOpenPreferences: () -> Unit = remember(shell) {
        { shell.openPreferences(SettingsGroup.POSITIONS) }
    }
    // Replace the current detail entry instead of stacking another one.
    val onOpenPosition: (Long) -> Unit = remember(nav) {
        { p: Long ->
            nav.navigate("positions/item/$p") {
                // The pattern route matches any detail entry. Going from item 5 to item 7 removes
                // item 5, so Back skips past it.
                popUpTo("positions/item/{id}") { inclusive = true }
            }
        }
    }
    PositionDetailScreen(app, id, onBack, onOpenPreferences, onOpenPosition)
}

private val setIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/**
 * onOpenItem is keyed on setId as well because the route embeds it: set 3, item 9 gives
 * "sets/3/item/9". A quiz spec travels as its encode() text in a single route segment.
 */
private fun setDestination(
    app: PlyGroundApp,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val setId = entry.arguments?.read { getLong("id") } ?: 0L
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onOpenItem: (Long) -> Unit = remember(nav, setId) {
        { it: Long -> nav.navigate("sets/$setId/item/$it") }
    }
    val onStartQuiz: (SetQuizSpec) -> Unit = remember(nav) {
        { spec: SetQuizSpec -> nav.navigate("setquiz/${spec.encode()}") }
    }
    SetScreen(app, setId, onBack, onOpenItem, onStartQuiz)
}

private val setItemIdArgument: NavArgumentBuilder.() -> Unit = {
    type = NavType.LongType
}

/*
 * Registers four navigation destinations on a NavGraphBuilder: a position detail inside a set, a
 * set quiz, a game-quiz menu and a game-quiz runner. Each destination reads its route arguments
 * from the back-stack entry, falls back to a default when they are absent, and passes them to a
 * screen. Both quiz routes carry an encoded spec string that is decoded inside the QuizViewModel
 * initializer. The menu's start callback encodes a GameQuizSpec into the runner route, so the menu
 * must come before the runner on the back stack.
 */
/**
 * Shows one position of a set, addressed by the set id and the item id, and lets the screen move
 * between items of the same set.
 */
private fun NavGraphBuilder.setItemDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    shell: ShellState,
) {
    composable(
        route = "sets/{set}/item/{id}",
        arguments = listOf(
            navArgument("set") { type = NavType.LongType },
            navArgument("id", setItemIdArgument),
        ),
    ) { entry ->
        val setId = entry.arguments?.read { getLong("set") } ?: 0L
        // When the arguments bundle is null, both ids fall back to 0L rather than failing.
        val id = entry.arguments?.read { getLong("id") } ?: 0L
        PositionDetailScreen(
            app = app,
            id = id,
            onBack = { nav.popBackStack() },
            onOpenSettings = { shell.openPreferences(SettingsGroup.POSITIONS) },
            onOpenSibling = { next ->
                // Replace the current entry instead of stacking a new one.
                nav.navigate("sets/$setId/item/$next") {
                    // The pattern route with inclusive = true pops the current item entry before
                    // pushing the sibling. Stepping through five items still leaves one item
                    // entry, so Back returns to whatever was shown before the set.
                    popUpTo("sets/{set}/item/{id}") { inclusive = true }
                }
            },
            setId = setId,
        )
    }
}

private fun NavGraphBuilder.setQuizDestination(
    app: PlyGroundApp,
    nav: NavHostController,
) {
    // The spec is read as a string and becomes empty when absent. The ViewModel is then built from
    // a default QuizSpec plus the decoded set spec.
    composable(
        route = "setquiz/{spec}",
    ) { entry ->
        val spec = entry.arguments?.read { getString("spec") }.orEmpty()
        // Keyed per spec so a different spec builds a fresh session.
        val vm = viewModel<QuizViewModel>(
            key = "setquiz-$spec",
            initializer = { QuizViewModel(app, QuizSpec(), set = SetQuizSpec.decode(spec)) },
        )
        QuizScreen(viewModel = vm, onBack = { nav.popBackStack() })
    }
}

private fun NavGraphBuilder.gameQuizDestination(
    app: PlyGroundApp,
    nav: NavHostController,
) {
    composable(
        route = "gamequizmenu?match={match}",
        arguments = listOf(
            navArgument("match") {
                type = NavType.LongType
                // The default lets a plain "gamequizmenu" route match with no match id.
                defaultValue = -1L
            },
        ),
    ) { entry ->
        val arg = entry.arguments?.read { getLong("match") } ?: -1L
        // -1 and 0 both become null. For example, match=7 gives 7, and a missing query gives -1,
        // which gives null.
        val preMatch = arg.takeIf { it > 0 }
        GameQuizMenuScreen(
            app = app,
            preMatchId = preMatch,
            onBack = { nav.popBackStack() },
            onStart = { spec -> nav.navigate("gamequiz/${spec.encode()}") },
        )
    }
}

private fun NavGraphBuilder.gameQuizRunnerDestination(
    app: PlyGroundApp,
    nav: NavHostController,
) {
    composable(
        route = "gamequiz/{spec}",
        arguments = listOf(navArgument("spec") { type = NavType.StringType }),
    ) { entry ->
        val spec = entry.arguments?.read { getString("spec") }.orEmpty()
        // The "gamequiz-" prefix keeps this ViewModel apart from a "setquiz-" one built from the
        // same spec string.
        val vm = viewModel<QuizViewModel>(
            key = "gamequiz-$spec",
            initializer = { QuizViewModel(app, QuizSpec(), GameQuizSpec.decode(spec)) },
        )
        QuizScreen(viewModel = vm, onBack = { nav.popBackStack() })
    }
}

/*
 * Builds the quiz and deep-dive navigation destinations and a route helper for the per-position
 * screen. Each destination reads its input, gets a view model through a keyed factory and hands it
 * to its screen with back-navigation callbacks. The quiz reads its spec from the entry's
 * arguments. The deep dive looks its request up in the app's deepDives map by a saved id.
 */
private fun deepDiveViewModelFor(
    app: PlyGroundApp,
    req: DeepDiveRequest,
    extras: CreationExtras,
): DeepDiveViewModel = DeepDiveViewModel(app, req)

@Composable
private fun deepDiveDestination(
    app: PlyGroundApp,
    nav: NavHostController,
    shell: ShellState,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The request id is saved with the destination so it survives recreation.
    val id = rememberSaveable { app.deepDive?.id ?: 0L }
    // The id is the app's current deepDive id at first composition, or 0L when there is none.
    val req = app.deepDives[id]
    if (req == null) {
        // No request for this id: leave the screen.
        LaunchedEffect(Unit) { nav.popBackStack() }
        // Returning here means no view model is created for a request that is not in the map.
        return
    }
    // Each request id gets its own stored view model, so a new request never reuses an old one.
    val vm: DeepDiveViewModel = viewModel(key = "deepdive-${req.id}") {
        deepDiveViewModelFor(app, req, this)
    }
    // Settings open through the shell at the DEEP_DIVE group rather than through this nav
    // controller.
    DeepDiveScreen(
        viewModel = vm,
        onBack = { nav.popBackStack() },
        onOpenSettings = { shell.openPreferences(SettingsGroup.DEEP_DIVE) },
    )
}

/**
 * The spec string is decoded only when a new view model is created.
 */
private fun quizViewModelFor(app: PlyGroundApp, specKey: String, extras: CreationExtras): QuizViewModel =
    QuizViewModel(app, QuizSpec.decode(specKey))

/**
 * Opens the per-position screen for [positionId].
 */
private fun navigatePosition(nav: NavHostController, positionId: Long) {
    // The id is written into the route path as plain text.
    nav.navigate("positions/item/$positionId")
}
