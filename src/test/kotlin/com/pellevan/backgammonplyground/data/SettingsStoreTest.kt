package com.pellevan.backgammonplyground.data

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class SettingsStoreTest {

    @Test
    fun settingsWrittenAreReadBackFromTheFile(): Unit = runBlocking {
        val dir = Files.createTempDirectory("plyground").toFile()
        val file = File(dir, "settings.preferences_pb")
        SettingsStore(file).update { it.copy(playerName = "Ann", matchLength = 7, appTheme = AppTheme.DARK) }
        // DataStore keeps one store per file in a process, so the next start is read from a copy.
        val next = SettingsStore(file.copyTo(File(dir, "next.preferences_pb"))).settings.first()

        assertEquals(listOf("Ann", 7, AppTheme.DARK), listOf(next.playerName, next.matchLength, next.appTheme))
        dir.deleteRecursively()
    }
}
