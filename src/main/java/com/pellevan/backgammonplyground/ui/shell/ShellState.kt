/*
 * Holds the shell's observable Compose state (which dialogs, sheets and windows are open) and the
 * small actions that change it. Navigation raises the main window and then emits a route on
 * app.navRequests, so the main window's back stack does the actual routing. Update checks and
 * quick quizzes run as coroutines on app.appScope and write their results back into this state.
 * Panel and toolbar visibility start from ViewPrefs and are written back after each toggle.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.UpdateCheck
import com.pellevan.backgammonplyground.ViewPrefs
import com.pellevan.backgammonplyground.ui.home.SettingsGroup
import com.pellevan.backgammonplyground.ui.positions.QuizSpec
import java.awt.Window
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared UI state for the shell's overlays (dialogs, the Positions window, the speed
 * test, toolbar/panel visibility). Everything is plain observable state.
 */
class ShellState(val app: PlyGroundApp) {

    // Overlay visibility.
    var libraryOpen by mutableStateOf(false)
    var positionsOpen by mutableStateOf(false)
    var statisticsOpen by mutableStateOf(false)
    var statisticsQuiz by mutableStateOf(false)
    var aboutOpen by mutableStateOf(false)
    var updateResult by mutableStateOf<UpdateCheck.Result?>(null)
    var checkingUpdate by mutableStateOf(false)
    var speedTestOpen by mutableStateOf(false)
    var speedTestAuto by mutableStateOf(false)
    var welcome by mutableStateOf<Boolean?>(null)

    // Settings panel and the quiz setup sheet.
    var preferencesOpen by mutableStateOf(false)
    var syncOpen by mutableStateOf(false)
    var preferencesGroup by mutableStateOf(SettingsGroup.TRAINING)
    var quizSetup by mutableStateOf<QuizSetup?>(null)

    /**
     * Starts on the top-level folder; openPositions replaces it only when a pane is given, so the
     * Positions window reopens on the last pane used.
     */
    var positionsPane: PositionsPane by mutableStateOf(PositionsPane.Folder(null))

    // Export flows.
    var exportPositions by mutableStateOf(false)
    var exportMatches by mutableStateOf(false)

    // Chrome visibility, persisted via ViewPrefs.
    private val view = ViewPrefs.load()
    /**
     * Read once from the ViewPrefs snapshot at construction; the private setters keep later
     * changes inside this class.
     */
    var panelVisible by mutableStateOf(view.panel)
        private set
    var toolbarVisible by mutableStateOf(view.toolbar)
        private set

    /** The main board window, so routing and menu actions can raise it. */
    var mainWindow: Window? by mutableStateOf(null)

    /** Bring the main (board) window to the front. */
    private fun raiseMain() {
        // Does nothing until a window has been assigned to mainWindow.
        mainWindow?.let { w ->
            w.toFront()
            w.requestFocus()
        }
    }

    fun bringMainForward() = raiseMain()

    fun checkForUpdates() {
        // Ignores repeated requests while a check is running, so only one check is in flight at a
        // time.
        if (checkingUpdate) return
        checkingUpdate = true
        app.appScope.launch {
            // The blocking check runs on the IO dispatcher, so the caller's dispatcher is never
            // blocked by it.
            val result = withContext(Dispatchers.IO) { UpdateCheck.check() }
            AppLog.i("Update check: $result")
            checkingUpdate = false
            updateResult = result
        }
    }

    fun togglePanel() {
        panelVisible = !panelVisible
        saveView()
    }

    fun toggleToolbar() {
        toolbarVisible = !toolbarVisible
        saveView()
    }

    private fun saveView() {
        // Both flags are saved together, so each toggle writes the complete pair, not just the
        // flag that changed.
        ViewPrefs.save(ViewPrefs.Saved(panelVisible, toolbarVisible))
    }

    /** Navigate the main window's back stack, raising it. */
    fun open(route: String) {
        raiseMain()
        // Routes are plain strings, such as "start" or "positions/quiz/<encoded spec>".
        app.navRequests.tryEmit(route)
    }

    /** Start a game: ensure the panel is visible and go to start setup. */
    fun newGame() {
        panelVisible = true
        open("start")
    }

    /** Open the Settings panel, optionally jumping to a specific section. */
    fun openPreferences(group: SettingsGroup? = null) {
        // A null group keeps the section that was last shown.
        group?.let { preferencesGroup = it }
        preferencesOpen = true
    }

    /** Open the Positions library window, optionally on a particular pane. */
    fun openPositions(pane: PositionsPane? = null) {
        pane?.let { positionsPane = it }
        positionsOpen = true
    }

    /** Starts a quick quiz built from the current Settings and opens it. */
    fun quickQuiz() {
        app.appScope.launch {
            // first() takes a single snapshot of the current settings rather than following later
            // changes.
            val q = QuizSpec.quick(app.settings.settings.first())
            // Drop folder scopes the library no longer knows; -1 is always known.
            val known = app.positions.categories().map { it.id }.toSet() + -1L
            // For example, folders [3, 7, -1] with library ids {3} gives known {3, -1}, so the
            // quiz keeps [3, -1].
            val folders = q.folders.filter { it in known }
            open("positions/quiz/${q.copy(folders = folders).encode()}")
        }
    }
}
