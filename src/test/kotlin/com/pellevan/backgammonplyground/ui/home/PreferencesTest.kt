package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.pellevan.backgammonplyground.BuildConfig
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.ui.shell.markSeen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Preferences, the welcome mark and the speed test, through the app the program runs. */
class PreferencesTest {

    private val app = TestApp.app

    @Test
    fun aSettingChangedInPreferencesReachesTheStoreAndTheEngine() = runBlocking {
        app.changeSetting { it.copy(gameThreads = 2, analysisLimit = 7) }.join()
        assertEquals(2, app.settings.settings.first().gameThreads)
        // The app's settings collector hands the change to the engine.
        withTimeout(10_000) { while (app.engine.gameThreads != 2 || app.engine.analysisLimitMs != 7_000L) delay(20) }
        app.changeSetting { it.copy(gameThreads = 0, analysisLimit = 15) }.join()
    }

    @Test
    fun theWelcomeIsShownUntilItIsMarkedSeen() = runBlocking {
        app.settings.update { it.copy(welcomeSeen = "") }
        // The start shows the welcome while welcomeSeen is empty.
        assertTrue(app.settings.settings.first().welcomeSeen.isEmpty())
        markSeen(app)
        assertEquals(BuildConfig.VERSION_NAME, app.settings.settings.first().welcomeSeen)
    }

    @Test
    fun aSpeedTestRecommendsDepthsAndApplyingThemWritesThem() = runBlocking {
        val lines = mutableStateListOf<String>()
        val running = mutableStateOf(false)
        val applied = mutableStateOf(false)
        val rec = mutableStateOf<List<Depth>?>(null)
        val job = mutableStateOf<Job?>(null)
        val settings = mutableStateOf<Settings?>(app.settings.settings.first())
        runSpeedTest(lines, this, running, applied, rec, app, app.engine.cores, AnalysisBudget.INSTANT, settings, job)
        job.value!!.join()
        val r = assertNotNull(rec.value, lines.joinToString("\n"))
        assertEquals(4, r.size)
        val s = app.settings.settings.first()
        assertNotNull(speedTestLine(s))
        assertTrue(s.speedTestTimes.isNotEmpty())

        applyRecommendation(this, applied, app, r).join()
        val t = app.settings.settings.first()
        assertTrue(applied.value)
        assertEquals(r[0].plies, t.checkerPlies)
        assertEquals(r[1].plies, t.cubePlies)
        assertEquals(r[2].code, t.matchChecker)
        assertEquals(r[3].code, t.matchCube)
    }
}
