package com.pellevan.backgammonplyground.ui.sets

import androidx.compose.runtime.mutableStateOf
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.PositionSeries
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PositionSetTest {
    private val app = TestApp.app

    @Test
    fun anOpenedXgidSeriesBecomesASetWhosePositionsAreAnalyzed(): Unit = runBlocking {
        val file = File.createTempFile("series", ".txt")
        file.writeText((listOf("21", "43").joinToString("\n") { "XGID=-b----E-C---eE---c-e----B-:0:0:1:$it:0:0:0:0:10" }))
        app.openFiles(listOf(file))
        val pending = assertNotNull(app.pendingSet.value)
        app.pendingSet.value = null
        assertEquals(file.nameWithoutExtension, pending.name)

        val preview = PositionSeries.read(pending.text)
        var setId = 0L
        saveImportSet(
            app, preview.matchLength, preview, { setId = it }, mutableStateOf(false),
            mutableStateOf(pending.name!!), mutableStateOf(""), mutableStateOf(""), mutableStateOf(true),
        )
        assertEquals(listOf("1", "2"), app.sets.cards(setId).map { it.entity.note })
        withTimeout(60_000) { while (app.sets.cards(setId).any { it.analysis == null }) delay(50) }
        file.delete()
    }
}
