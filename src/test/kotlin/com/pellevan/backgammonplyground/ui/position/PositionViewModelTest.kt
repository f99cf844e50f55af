/*
 * Tests PositionViewModel on the shared test app. A pasted XGID is read into board and dice.
 * Analysis with dice gives checker plays sorted best first, and without dice it gives a cube
 * evaluation. An unreadable ID leaves a message and no checkers for player 0. An analyzed position
 * is saved through the position screen's save dialog. Each test calls openSent before analyze,
 * since analyze works on the position the state holds, then joins the job analyze returns under a
 * timeout.
 */
package com.pellevan.backgammonplyground.ui.position

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.click
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.CommandBoard
import com.pellevan.backgammonplyground.ui.shell.LocalCommands
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The position screen's jobs through PositionViewModel, on the engine stand-in. */
class PositionViewModelTest {
    /**
     * JUnit makes a new test class instance for each test, so each test gets its own view model.
     */
    private val vm = PositionViewModel(TestApp.app)

    /** The opening position, 3-1 to play. */
    private val opening31 = "XGID=-b----E-C---eE---c-e----B-:0:0:1:31:0:0:0:0:10"

    /**
     * The !! fails the test if analyze gives no job, and the 60 s timeout stops a stuck analysis
     * from blocking the run.
     */
    private fun analyze() = runBlocking { withTimeout(60_000) { vm.analyze()!!.join() } }

    @Test
    fun pastedXgidIsSetUpAndItsPlaysComeBestFirst() {
        vm.openSent(opening31)
        val setup = PositionIds.parse(opening31)
        assertEquals(setup.board, vm.state.value.board)
        assertEquals(listOf(3, 1), vm.state.value.dice)
        analyze()
        val plays = assertNotNull(vm.state.value.checker).candidates
        assertTrue(plays.size > 1, "$plays")
        // The list equals its own descending sort only if the candidates already come best first.
        assertEquals(plays.sortedByDescending { it.equity }, plays)
        assertNull(vm.state.value.cubeEval)
    }

    @Test
    fun withoutDiceTheAnalysisIsACubeDecision() {
        // In an XGID, dice 00 mean no roll yet, so the analysis must be a cube decision.
        vm.openSent(opening31.replace(":31:", ":00:"))
        analyze()
        assertNotNull(vm.state.value.cubeEval)
        assertNull(vm.state.value.checker)
    }

    @Test
    fun anUnreadableIdIsRefusedWithAMessage() {
        vm.openSent("XGID=nonsense")
        assertTrue(vm.state.value.message!!.startsWith("The position sent could not be read"))
        // After the refusal, onBoard(0) is expected to be 0, so nothing from the bad ID was set
        // up.
        assertEquals(0, vm.state.value.board.onBoard(0))
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun anAnalyzedPositionIsSavedIntoAFolderWithItsAnalysis(): Unit = runBlocking(Dispatchers.Main) {
        vm.openSent(opening31)
        withTimeout(60_000) { vm.analyze()!!.join() }
        val app = TestApp.app
        // nanoTime keeps the folder name unique among folders left in the database by earlier
        // runs.
        val name = "Analyzed ${System.nanoTime()}"
        val folder = app.positions.createCategory(name)
        val commands = CommandBoard()
        val scene = ImageComposeScene(1400, 900, Density(1f), Dispatchers.Main) {
            // The screen takes its command board from LocalCommands, so providing one here lets
            // the test fire menu commands directly.
            CompositionLocalProvider(LocalCommands provides commands) { PositionScreen(vm) }
        }
        // One render lays out the screen before the command and the clicks.
        scene.render()
        // File > Save to My positions…, the folder, Save.
        commands.run(Cmd.SAVE_POSITION)
        scene.click(name)
        scene.click("Save")
        // Saving finishes in the background, so the test polls the folder every 20 ms until it has
        // a position.
        withTimeout(30_000) { while (app.positions.positions(folder).isEmpty()) delay(20) }
        val saved = app.positions.positions(folder).single()
        assertEquals(PositionIds.parse(opening31).board, saved.position.board)
        // The stored analysis must equal the view model's checker result, not just exist.
        assertEquals(vm.state.value.checker, saved.analysis?.checker)
        scene.close()
    }
}
