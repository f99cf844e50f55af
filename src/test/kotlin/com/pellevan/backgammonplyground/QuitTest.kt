/*
 * Runs the quit action twice against an ApplicationScope that only counts exits, and reads the
 * window preferences back after each run. A quit from a normal window must exit once and save its
 * size and position. A second quit, from full screen, must exit again but leave the bounds saved
 * by the first run in place. The second check therefore depends on the first having run.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Tag

@Tag("ends-app")
class QuitTest {
    @Test
    fun quitSavesTheWindowBoundsTheNextStartLoads() {
        // A fresh app instance rather than TestApp's, so quitting does not touch the shared app
        // the other tests use.
        val app = PlyGroundApp()
        var exits = 0
        val application = object : ApplicationScope {
            override fun exitApplication() { exits++ }
        }
        val window = WindowState(position = WindowPosition(120.dp, 80.dp), size = DpSize(1100.dp, 700.dp))
        QuitAction(window, WindowPrefs.load(), Ref.ObjectRef<DpSize?>(), MainViewModelStoreOwner(), app, application)()
        assertEquals(1, exits)
        // The expected record is the window's own numbers: size 1100 by 700, then position 120,
        // 80, with the last field false.
        assertEquals(WindowPrefs.Saved(1100, 700, 120, 80, false), WindowPrefs.load())

        // Quitting from full screen leaves the saved bounds as they were.
        val fullScreen = WindowState(placement = WindowPlacement.Fullscreen, size = DpSize(1900.dp, 1000.dp))
        QuitAction(fullScreen, WindowPrefs.load(), Ref.ObjectRef<DpSize?>(), MainViewModelStoreOwner(), app, application)()
        assertEquals(2, exits)
        assertEquals(WindowPrefs.Saved(1100, 700, 120, 80, false), WindowPrefs.load())
    }
}
