/*
 * Tests the helpers behind My positions directly on the shared app. These are importing text into
 * a new folder, moving a position between folders, deleting with an undo from a snackbar,
 * analyzing a folder again, and learning then unlearning a position. Each test makes its own
 * folders with names made unique by System.nanoTime, so positions from other tests or earlier runs
 * do not change the sets compared. The helpers take reload as a screen's refresh counter; here it
 * is only passed along.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** My positions' jobs through the helpers the browser and the detail screen call. */
class MyPositionsTest {
    private val app = TestApp.app
    /**
     * Passed to every helper in place of a screen's counter; the tests never read it.
     */
    private val reload = mutableIntStateOf(0)

    /** The opening position with [dice] to play. */
    private fun xgid(dice: String) = "XGID=-b----E-C---eE---c-e----B-:0:0:1:$dice:0:0:0:0:10"

    /** A new folder holding the positions [dice], saved afresh. */
    private suspend fun folderOf(vararg dice: String): Long {
        val ps = dice.map { StudyPosition.parse(xgid(it)) }
        // Earlier copies of these positions are removed before the folder is made, so the saves
        // below are the only ones filed there.
        app.positions.removeFiled(ps)
        val folder = app.positions.createCategory("Test ${System.nanoTime()}")
        ps.forEach { app.positions.save(it, "test", "", listOf(folder)) }
        return folder
    }

    /**
     * The ids are compared as sets, so the order of positions in a folder does not matter.
     */
    private suspend fun idsIn(folder: Long) = app.positions.positions(folder).map { it.id }.toSet()

    @Test
    fun anImportedFileFillsANewFolderThenOneMovesAndADeleteIsUndone(): Unit = runBlocking {
        val name = "Imported ${System.nanoTime()}"
        // The two XGIDs are joined by a newline as the text of one file. The preview of that text
        // is imported into a new folder with the given name.
        importPreview(app, app.positions.preview(xgid("52") + "\n" + xgid("63")), emptySet(), name, reload)
        val into = app.positions.categories().single { it.name == name }.id
        // Destructuring takes the first two positions and throws if fewer than two were imported.
        val (a, b) = app.positions.positions(into)
        val other = app.positions.createCategory("Other ${System.nanoTime()}")

        // With true, position a leaves the folder into and ends up only in other, as the two
        // checks show.
        categoryFolderChange(true, app, listOf(a.id), into, setOf(other), {}, reload)
        assertEquals(setOf(a.id), idsIn(other))
        assertEquals(setOf(b.id), idsIn(into))

        val snackbar = SnackbarHostState()
        // coroutineScope waits for all work the delete action launches in it, including the
        // snackbar and its undo, before the last check runs.
        coroutineScope {
            CategoryPositionsDeleteAction(this, app, b, {}, snackbar, reload)()
            // The position is already gone while the snackbar shows; performAction then plays its
            // action to undo the delete.
            withTimeout(10_000) { while (snackbar.currentSnackbarData == null) delay(10) }
            assertEquals(emptySet(), idsIn(into))
            snackbar.currentSnackbarData!!.performAction()
        }
        assertEquals(setOf(b.id), idsIn(into))
    }

    @Test
    fun aFolderAnalyzedAgainHasAnAnalysisOnEachPosition(): Unit = runBlocking {
        val folder = folderOf("41", "64")
        val s = app.settings.settings.first()
        FolderAnalysis.start(app, folder, "Again", s.analysisEngine, s.checkerDepth, s.cubeDepth)
        // This passes once every position in the folder has an analysis, and fails on the 60 s
        // timeout otherwise.
        withTimeout(60_000) { while (app.positions.positions(folder).any { it.analysis == null }) delay(50) }
    }

    @Test
    fun aLearnedPositionPutBackIsInItsFolderAgain(): Unit = runBlocking {
        val folder = folderOf("62")
        val p = app.positions.positions(folder).single()
        // Learning takes the position out of its folder and puts it in the learned list.
        learnPosition(app, p, mutableStateOf(app.settings.settings.first()), reload)
        assertEquals(emptySet(), idsIn(folder))
        assertTrue(app.positions.learned().any { it.id == p.id })

        // With false, the position goes back into the folder it came from, as the next check
        // expects.
        unlearnPositions(app, listOf(p.id), false, {}, reload)
        assertEquals(setOf(p.id), idsIn(folder))
    }
}
