/*
 * Starts the desktop app and wires its in-window navigation. main keeps one running copy: when the
 * lock is taken and the launch args reach the running copy, it exits at once. Otherwise its own
 * args and any handed over later share one queue, and a counter is bumped per hand-off; both go to
 * appContent with the crash flow. AppNav turns app-wide flows (navigation requests, pasted or sent
 * positions, deep-dive, set, import and match requests) into navigation or shell panel changes,
 * clearing each pending value once it is used.
 */
package com.pellevan.backgammonplyground

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.application
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.position.PositionViewModel
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import com.pellevan.backgammonplyground.ui.shell.ShellState
import com.pellevan.backgammonplyground.ui.shell.backLabel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.UIManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

fun main(args: Array<String>) {
    // Keep Skiko's global look-and-feel off; the menu fonts and colours are set below.
    System.setProperty("skiko.rendering.laf.global", "false")
    // Single instance: if a copy is already running, hand it our launch args and exit.
    val pending = ConcurrentLinkedQueue<String>()
    // Bumped once per hand-off in onSecondInstance, from another thread, hence atomic; appContent
    // reads it.
    val raise = AtomicInteger(0)
    if (!SingleInstance.acquire { onSecondInstance(pending, raise, it) }) {
        // If the hand-off fails, startup carries on as a normal instance.
        if (SingleInstance.send(args.toList())) return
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
    AppLog.setOnCrash { onCrash(crash, it) }
    application { appContent(crash, app, pending, raise, newInstall, this@application) }
}

@Composable
fun AppNav(
    app: PlyGroundApp,
    shell: ShellState,
    gameVm: GameViewModel,
    newInstall: Boolean,
) {
    val positionVm: PositionViewModel = viewModel { positionVmInitializer(app, this) }
    val nav = rememberNavController()

    // Navigation requests from elsewhere in the app.
    LaunchedEffect(Unit) {
        // Each request pushes a new back-stack entry, so the same route sent twice stacks two
        // entries.
        app.navRequests.collect { route -> nav.navigate(route) }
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
    val hasMatch = gameState.match?.let { !it.isOver() } ?: false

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
    val cut = EnterTransition.None
    val barely = ExitTransition.None
    NavHost(
        navController = nav,
        startDestination = "start",
        enterTransition = { cut },
        exitTransition = { barely },
        popEnterTransition = { cut },
        popExitTransition = { barely },
    ) { appNavGraph(app, gameVm, hasMatch, nav, positionVm, shell, this) }

    // Back is swallowed on the game screen.
    val backEntry by nav.currentBackStackEntryAsState()
    // The empty handler consumes Back, so the game entry is never popped this way.
    BackHandler(backEntry?.destination?.route == "game") { }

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
