/*
 * Tests position sets in off-screen Compose scenes. A text file of XGIDs opened through the app
 * becomes a pending set, which the import dialog turns into a set whose cards then get analyzed. A
 * set created directly is listed under Sets in the match library, and clicking it sends a
 * navigation request. Both tests run on Dispatchers.Main, so the scenes' effects and clicks share
 * the thread the test waits on.
 */
package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.click
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.ui.home.HistoryScreen
import com.pellevan.backgammonplyground.ui.shell.ShellState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Sets made from position ID lists, through the windows that make and list them, off screen; their
 * effects run on the main thread, as in a window.
 */
@OptIn(ExperimentalComposeUiApi::class)
class PositionSetTest {
    private val app = TestApp.app
    /**
     * Two XGIDs, the opening with 2-1 and with 4-3 to play, one per line.
     */
    private val series = listOf("21", "43").joinToString("\n") { "XGID=-b----E-C---eE---c-e----B-:0:0:1:$it:0:0:0:0:10" }

    @Test
    fun anOpenedXgidSeriesBecomesASetThatOpensAndIsAnalyzed(): Unit = runBlocking(Dispatchers.Main) {
        val file = File.createTempFile("series", ".txt")
        file.writeText(series)
        // openFiles turns the file into a pending set named after the file without its extension.
        app.openFiles(listOf(file))
        assertEquals(file.nameWithoutExtension, app.pendingSet.value?.name)

        // Create set, with "Analyze in the background" ticked as the dialog starts.
        var setId = 0L
        // The callback records the new set's id, which stays 0 until creation finishes.
        val scene = ImageComposeScene(900, 700, Density(1f), Dispatchers.Main) { PendingSetImport(app, { setId = it }, {}) }
        scene.click("Create set")
        // The scene is rendered on each turn so its effects run while the test waits.
        withTimeout(30_000) { while (setId == 0L) { scene.render(); delay(20) } }
        assertNull(app.pendingSet.value)
        // The cards get notes 1 and 2, in the order of the file's lines.
        assertEquals(listOf("1", "2"), app.sets.cards(setId).map { it.entity.note })
        // The cards are analyzed in the background, so the test polls until none is missing an
        // analysis.
        withTimeout(60_000) { while (app.sets.cards(setId).any { it.analysis == null }) delay(50) }
        scene.close()
        file.delete()
    }

    @Test
    fun aSavedSetIsListedInTheMatchLibraryAndOpens(): Unit = runBlocking(Dispatchers.Main) {
        val name = "Club night ${System.nanoTime()}"
        val id = app.sets.create(name, PositionSeries.read(series).items, true, "Alice", "Bob", 5)
        val routes = ArrayList<String>()
        // UNDISPATCHED starts the collector at once on this thread, so it is collecting before the
        // clicks.
        val collecting = launch(start = CoroutineStart.UNDISPATCHED) { app.navRequests.collect { routes += it } }
        val scene = ImageComposeScene(1200, 700, Density(1f), Dispatchers.Main) { HistoryScreen(app, ShellState(app), {}, emptyMap(), {}) }
        scene.click("Sets")
        scene.click(name)
        withTimeout(10_000) { while (routes.isEmpty()) delay(20) }
        // Exactly one route is expected: sets/ followed by the new id.
        assertEquals(listOf("sets/$id"), routes)
        // Cancelling the collector lets runBlocking finish, since runBlocking waits for its child
        // coroutines.
        collecting.cancel()
        scene.close()
    }
}
