package com.pellevan.backgammonplyground

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.FrameWindowScope
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.CommandBoard
import com.pellevan.backgammonplyground.ui.shell.LocalCommands
import com.pellevan.backgammonplyground.ui.shell.LocalShell
import com.pellevan.backgammonplyground.ui.shell.MainFrame
import com.pellevan.backgammonplyground.ui.shell.ShellState
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The main window's content off screen, as the window composes it: the frame around AppNav. */
@OptIn(ExperimentalComposeUiApi::class)
class MainWindowTest {
    private val app = TestApp.app
    private val shell = ShellState(app)
    private val commands = CommandBoard()
    private val owner = MainViewModelStoreOwner()
    // Navigation's lifecycle wants the main thread, so the scene is built and driven on it.
    private val scene by lazy { ImageComposeScene(1400, 900, Density(1f)) {
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides owner,
            LocalApp provides app,
            LocalShell provides shell,
            LocalCommands provides commands,
        ) {
            val gameVm = androidx.lifecycle.viewmodel.compose.viewModel { GameViewModel(app) }
            MainFrame(shell, gameVm) { AppNav(app, shell, gameVm, newInstall = false) }
        }
    } }

    private fun nodes(): List<SemanticsNode> {
        repeat(3) { scene.render() }
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    private fun texts() = nodes().mapNotNull { it.text() }

    @Test
    fun startScreenToolbarStatusAndAnalyzePosition() = runBlocking(Dispatchers.Main) {
        // The start screen under the toolbar.
        for (t in listOf("New game", "Match Library", "Analyze Position", "Preferences", "Length", "Start")) {
            assertTrue(texts().any { t in it }, t)
        }
        showMessage("Log saved to /tmp/report.txt")
        assertTrue("Log saved to /tmp/report.txt" in texts())

        // Analyze > Analyze Position, then Game > Back (Close view) returns to the start screen.
        scene.click("Analyze Position")
        assertTrue("Analyze position" in texts())
        assertEquals("Back to start", commands[Cmd.CLOSE_VIEW]?.label)
        commands.run(Cmd.CLOSE_VIEW)
        assertTrue("Start" in texts() && "Analyze position" !in texts())

        // Arguments given at start (or by a second launch): a position ID opens on Analyze
        // Position, a match file opens the Match Library with it.
        val match = File.createTempFile("launch", ".mat").apply {
            writeText("5 point match\n\n Game 1\n Top : 0                     Bottom : 0\n  1) 31: 8/5 6/5\n")
            deleteOnExit()
        }
        val pending = ConcurrentLinkedQueue(listOf("XGID=-b----E-C---eE---c-e----B-:0:0:1:52:0:0:0:5:10", match.path))
        val noWindow = object : FrameWindowScope {
            override val window: ComposeWindow get() = error("not raised: no wakeup was counted")
        }
        OpenPendingFiles(app, noWindow, pending, mutableIntStateOf(0))()
        assertTrue("Analyze position" in texts())
        assertTrue(texts().any { "5-point match" in it })
        assertEquals(listOf(match.name), app.pendingMatches.value?.map { it.first })
        assertTrue(shell.libraryOpen)
        app.pendingMatches.value = null
        scene.close()
        // As on quit: the view models go, and the analysis the position screen started with them.
        owner.viewModelStore.clear()
    }
}
