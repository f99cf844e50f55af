package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.pellevan.backgammonplyground.LocalApp
import com.pellevan.backgammonplyground.MainViewModelStoreOwner
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.game.GameViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The main window's content off screen: toolbar, start screen and status bar. */
@OptIn(ExperimentalComposeUiApi::class)
class MainFrameTest {
    private val app = TestApp.app
    private val shell = ShellState(app)
    private val gameVm = GameViewModel(app)
    private val scene = ImageComposeScene(1400, 900, Density(1f)) {
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides MainViewModelStoreOwner(),
            LocalApp provides app,
            LocalShell provides shell,
        ) {
            MainFrame(shell, gameVm) { StartScreen(app, gameVm, false, {}, { _, _, _, _ -> }) }
        }
    }

    private fun nodes(): List<SemanticsNode> {
        scene.render()
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.text() =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    private fun texts() = nodes().mapNotNull { it.text() }

    @Test
    fun startScreenUnderTheToolbarWithMessagesBelowAndToolbarCommands() = runBlocking {
        val shown = texts()
        for (t in listOf("New game", "Match Library", "Analyze Position", "Preferences", "Length", "Start")) {
            assertTrue(shown.any { t in it }, "$t in $shown")
        }

        showMessage("Log saved to /tmp/report.txt")
        assertTrue(texts().any { it == "Log saved to /tmp/report.txt" })

        val route = async(start = CoroutineStart.UNDISPATCHED) { app.navRequests.first() }
        val button = nodes().first { it.text() == "Analyze Position" }.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, button)
        scene.sendPointerEvent(PointerEventType.Release, button)
        assertEquals("position", withTimeout(5_000) { route.await() })
        scene.close()
    }
}
