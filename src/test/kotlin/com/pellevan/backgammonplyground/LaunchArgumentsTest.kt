package com.pellevan.backgammonplyground

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** What the main window does with the arguments queued at start or handed over by a second launch. */
class LaunchArgumentsTest {
    // No wakeup is counted, so the window is never raised and need not exist.
    private val noWindow = object : FrameWindowScope {
        override val window: ComposeWindow get() = error("no window in this test")
    }

    @Test
    fun positionIdsGoToAnalyzePositionAndMatchFilesToTheLibrary() = runBlocking {
        val app = TestApp.app
        val xgid = "XGID=-b----E-C---eE---c-e----B-:0:0:1:31:0:0:0:0:10"
        val match = File.createTempFile("launch", ".mat").apply {
            writeText("5 point match\n\n Game 1\n Top : 0                     Bottom : 0\n  1) 31: 8/5 6/5\n")
            deleteOnExit()
        }
        val pending = ConcurrentLinkedQueue(listOf("  $xgid ", match.path))
        val pasted = async(start = CoroutineStart.UNDISPATCHED) { app.pasteXgid.first() }
        OpenPendingFiles(app, noWindow, pending, mutableIntStateOf(0))()
        assertEquals(xgid, withTimeout(5_000) { pasted.await() })
        assertEquals(listOf(match.name), app.pendingMatches.value?.map { it.first })
        assertTrue(pending.isEmpty())
        app.pendingMatches.value = null
    }
}
