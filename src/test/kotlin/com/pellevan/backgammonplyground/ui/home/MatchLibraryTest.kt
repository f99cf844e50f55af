package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.mutableStateOf
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.LibrarySort
import com.pellevan.backgammonplyground.data.LibraryView
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.components.RowSelection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Match files go into the library the way the Match Library window takes them: read by
 * ImportMatchFiles, handed to the import dialogs by startImport and stored by importMatches, on
 * the test data folder. Names carry a tag of this run, so matches of earlier runs don't count.
 */
class MatchLibraryTest {
    private val app = TestApp.app
    private val run = System.nanoTime().toString(36)
    private val bob = "Bob$run"
    private val carol = "Carol$run"

    private val settings = mutableStateOf(Settings())
    private val matches = mutableStateOf<List<MatchEntity>>(emptyList())
    private val selection = mutableStateOf(RowSelection<Long>())
    private val importError = mutableStateOf<String?>(null)
    private val importDone = mutableStateOf<String?>(null)
    private val batch = mutableStateOf<List<MatchFileRead>>(emptyList())
    private val queue = mutableStateOf<List<MatchFileRead>>(emptyList())
    private val queued = ArrayList<GameKey>()

    // Two games of a 3-point match; entries from column 20 on are Bob's.
    private val mat = """
        ; [Player 1 "Alice"]
        ; [Player 2 "$bob"]
         3 point match

         Game 1
         Alice : 0                  Bob : 0
          1) 31: 8/5 6/5             52: 13/8 13/11
          2)  Doubles => 2            Drops
              Wins 1 point

         Game 2
         Alice : 1                  Bob : 0
          1)                         42: 8/4 6/4
          2) 61: 13/7 8/7             Doubles => 2
          3)  Takes
                                      Wins 2 points
    """.trimIndent()

    private fun le(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    // One 2560-byte record of an .xg match stream: its type byte, little-endian fields and names.
    private fun record(type: Int, vararg fields: Pair<Int, Any>) = ByteArray(2560).also { r ->
        r[8] = type.toByte()
        for ((at, v) in fields) when (v) {
            is Float -> le(r).putFloat(at, v)
            is String -> v.toByteArray(Charsets.UTF_16LE).copyInto(r, at)
            else -> le(r).putInt(at, (v as Number).toInt())
        }
    }

    // The .xg archive, as core's MatchFilesTest builds it: Alice opens 31: 8/5 6/5, Carol doubles
    // and Alice drops, in a 3-point match.
    private fun xg(): ByteArray {
        val stream = listOf(
            record(0, 556 to 1229737284, 92 to 3, 880 to "Alice", 1138 to carol),
            record(1, 48 to 1),
            record(3, 64 to 1, 100 to 3, 104 to 1, 68 to 7, 72 to 4, 76 to 5, 80 to 4, 84 to -1, 2308 to 1),
            record(2, 12 to -1, 16 to 1, 20 to 0, 92 to 2, 152 to 0.5f, 156 to 0.4f, 160 to 1.0f),
            record(4, 24 to -1, 28 to 1),
        ).reduce(ByteArray::plus)
        val registry = ByteArray(532).also { r ->
            r[0] = 7
            "temp.xg".toByteArray().copyInto(r, 1)
            le(r).putInt(512, stream.size).putInt(516, stream.size).putInt(520, 0)
            r[528] = 1
        }
        val trailer = ByteArray(36).also { le(it).putInt(4, 1).putInt(12, 532).putInt(16, stream.size) }
        return ByteArray(8232).also { le(it).putInt(0, 1213024082) } + stream + registry + trailer
    }

    /** Both files through the library's import, as Alice; the two stored matches, .mat first. */
    private suspend fun importBoth(): List<MatchEntity> {
        ImportMatchFiles(listOf("club.mat" to mat.toByteArray(), "club.xg" to xg()), importError, batch, queue)()
        assertNull(importError.value)
        // The files share a player, so they go to the many-match dialog together.
        assertEquals(listOf("club.mat", "club.xg"), batch.value.map { it.name })
        assertEquals(listOf("Alice"), MatchFileRead.commonNames(batch.value))
        importMatches(batch.value, "Alice", false, { queued += it }, app, settings, matches, selection, importDone)
        return listOf(bob, carol).map { name -> matches.value.single { Opponent.name(it.cpuLevel) == name } }
    }

    @Test
    fun matAndXgFilesLandInTheHistoryAndFilterByOpponentAndLength(): Unit = runBlocking {
        val (fromMat, fromXg) = importBoth()
        assertEquals(listOf(3, 1, 2, 2), listOf(fromMat.length, fromMat.humanScore, fromMat.cpuScore, fromMat.games))
        assertEquals(listOf(3, 0, 1, 1), listOf(fromXg.length, fromXg.humanScore, fromXg.cpuScore, fromXg.games))
        assertTrue(fromMat.imported && fromXg.imported)
        // Imported matches stay out of the statistics until their menu counts them.
        assertFalse(fromMat.inStats || fromXg.inStats)
        // Every game goes to the background analysis.
        assertEquals(setOf(fromMat.id, fromXg.id), queued.map { it.matchId }.toSet())
        assertEquals(3, queued.size)
        assertTrue(importDone.value!!.startsWith("Imported 2 matches, 3 games."))

        // The filter goes through the settings, as the window stores it.
        ApplyLibraryFilter(app, LibraryFilter(opponents = setOf(bob, carol), lengths = setOf(3)))()
        val stored = LibraryFilter.decode(app.settings.settings.first().libraryFilter)
        assertEquals(setOf(fromMat.id, fromXg.id), LibraryView.list(matches.value, stored, LibrarySort.NEWEST).map { it.id }.toSet())
        val onlyBob = stored.copy(opponents = setOf(bob))
        assertEquals(listOf(fromMat.id), LibraryView.list(matches.value, onlyBob, LibrarySort.NEWEST).map { it.id })
        assertEquals(emptyList(), LibraryView.list(matches.value, onlyBob.copy(lengths = setOf(5)), LibrarySort.NEWEST))
        HistoryScreenSettingsUpdate(app)()
        assertFalse(LibraryFilter.decode(app.settings.settings.first().libraryFilter).active)
    }

    @Test
    fun exportedMatFilesReadBackToTheSameGames(): Unit = runBlocking {
        val imported = importBoth()
        selection.value = RowSelection(imported.map { it.id }.toSet())
        val dir = Files.createTempDirectory("export").toFile()
        val exporting = mutableStateOf(true)
        exportSelectedMatches(matches, selection, app, settings, dir, exporting)
        assertFalse(exporting.value)
        val files = dir.listFiles()!!.map { MatchFileRead.read(it.name, it.readBytes()).getOrThrow() }
        assertEquals(2, files.size)
        for (m in imported) {
            val back = files.single { Opponent.name(m.cpuLevel) in it.match.names }
            val you = back.match.names.indexOf(settings.value.playerName)
            val games = MatImport.replay(back.match, you).games.map { it.state }
            val stored = app.repository.games(m.id).map { it.second }
            assertEquals(stored.map { it.result }, games.map { it.result })
            assertEquals(stored.map { g -> g.decisions.map { it.kind to it.move } }, games.map { g -> g.decisions.map { it.kind to it.move } })
        }
        dir.deleteRecursively()
    }

    @Test
    fun aFileThatIsNotAMatchIsRefusedWithAMessage(): Unit = runBlocking {
        ImportMatchFiles(listOf("notes.txt" to "Buy milk.".toByteArray()), importError, batch, queue)()
        assertEquals("notes.txt: This is not a .mat match file: no \"N point match\" line.", importError.value)
        assertTrue(batch.value.isEmpty() && queue.value.isEmpty())
    }
}
