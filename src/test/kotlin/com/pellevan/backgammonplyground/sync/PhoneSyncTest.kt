/*
 * Runs a real sync between two libraries over loopback. Each Library builds its own database file,
 * sync store and AppSyncHost in one shared temp folder, and fill gives it a finished match, one
 * game and its positions. serving opens a SyncServer with a fresh key and runs the computer's
 * serve while the test body dials as the phone. It then closes the server, and that close is what
 * ends serve. The matches and xgids helpers read back what each side ended up with, and close
 * removes both databases and the folder after every test.
 */
package com.pellevan.backgammonplyground.sync

import com.pellevan.backgammonplyground.data.AppDatabase
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.PositionsRepository
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.data.SettingsStore
import com.pellevan.backgammonplyground.data.sync.AppSyncHost
import com.pellevan.backgammonplyground.data.sync.CapChoice
import com.pellevan.backgammonplyground.data.sync.PhoneConnect
import com.pellevan.backgammonplyground.data.sync.SyncException
import com.pellevan.backgammonplyground.data.sync.SyncLink
import com.pellevan.backgammonplyground.data.sync.SyncSession
import com.pellevan.backgammonplyground.data.sync.SyncStore
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The computer's SyncServer and the phone's PhoneConnect over loopback, each on a library of its
 * own. Every server is cancelled within 6 s, before its first round of dialling the neighbours (8 s).
 */
class PhoneSyncTest {
    /**
     * One folder per test instance holds both databases and both preferences files; close deletes
     * it afterwards.
     */
    private val dir = Files.createTempDirectory("sync").toFile()
    /**
     * The two sides differ in start time, so the assertions tell the matches apart by startedAt:
     * 1000 is the computer's and 2000 is the phone's.
     */
    private val computer = Library("computer", 1_000L, "4HPwATDgc/ABMA", "sNgPwQzgcwAhMA")
    private val phone = Library("phone", 2_000L, "jGfkASjg8wcBMA", "4PPgQSDgc/ABMA")

    /**
     * Builds one side: its database, the sync DAO that the assertions read through, and an
     * AppSyncHost whose CapChoice callback answers RAISE_LIMIT to every call.
     */
    private inner class Library(name: String, val started: Long, vararg xgids: String) {
        val db = AppDatabase.create(File(dir, "$name.db").path)
        val sync = db.sync()
        val host = AppSyncHost(
            Repository(db), PositionsRepository(db), SettingsStore(File(dir, "$name.preferences_pb")),
            name, "test", { _, _ -> CapChoice.RAISE_LIMIT }, {}, {},
        )
        val positions = xgids.toList()

        // Writes one finished 3-point match with a single game, both stamped from started, plus
        // one position per xgid saved at started. A sync can therefore add at most one match, one
        // game and two positions to the other side.
        suspend fun fill() {
            val id = db.matches().insertMatch(
                MatchEntity(startedAt = started, finishedAt = started + 500, length = 3, cpuLevel = "strong",
                    useCube = true, jacoby = false, crawford = true, humanScore = 3, winner = 0, status = 1, games = 1),
            )
            db.matches().insertGame(GameEntity(matchId = id, number = 1, finishedAt = started + 500, winner = 0,
                winType = "single", points = 3, summary = "", record = "", scoreBeforeHuman = 0, scoreBeforeCpu = 0))
            positions.forEach { db.positions().insert(PositionEntity(xgid = it, savedAt = started)) }
        }

        // Builds a new SyncSession on each call, over the same sync DAO and host, so server and
        // phone never share one.
        fun session() = SyncSession(SyncStore(sync), host)
    }

    /**
     * Serves the computer's library with a new key while [play] runs the phone; the phone dials
     * 127.0.0.1 with the key it is given. Then the server is closed, which ends its serve.
     */
    private fun <T> serving(play: suspend (key: ByteArray, server: SyncServer, served: Deferred<SyncSession.Result>) -> T): T =
        runBlocking {
            // The server and the dialling phone must hold this same key; the wrong-key test dials
            // with a fresh one instead.
            val key = SyncLink.newKey()
            val server = SyncServer.open(key)
            // Bounds play and the close together, so a handshake that hangs fails the test with a
            // timeout instead of blocking it.
            withTimeout(6_000) {
                // supervisorScope keeps a failure in serve from cancelling play, so play can still
                // inspect served and assert on its own exception.
                supervisorScope {
                    // serve runs alongside play; play receives its result as served and may await
                    // it or check whether it is still active.
                    val served = async { server.serve(computer.session()) {} }
                    try {
                        play(key, server, served)
                    } finally {
                        // Closing the server is what makes serve return. Doing it in finally also
                        // frees the port when an assertion in play fails.
                        server.close()
                        // Lets serve finish before the scope ends; its outcome, value or
                        // exception, is ignored here, so only play decides the test.
                        runCatching { served.await() }
                    }
                }
            }
        }

    private suspend fun dial(key: ByteArray, port: Int, onWaiting: () -> Unit = {}): SyncSession.Result =
        PhoneConnect(SyncLink(listOf("127.0.0.1"), port, key, "phone", "Phone"), phone.session())
            .use { it.run({ onWaiting() }, {}) }

    /** One sync; returns the computer's result and the phone's. */
    private fun sync() = serving { key, server, served -> dial(key, server.port).let { served.await() to it } }

    /**
     * fill makes startedAt unique per side, so this set shows which matches a library holds.
     */
    private fun matches(l: Library) = runBlocking { l.sync.matches().map { it.startedAt }.toSet() }
    private fun xgids(l: Library) = runBlocking { l.sync.positions().map { it.xgid }.toSet() }

    @AfterTest
    fun close() {
        // Both databases are closed before the folder is deleted, so their files are no longer
        // held open.
        computer.db.close()
        phone.db.close()
        dir.deleteRecursively()
    }

    @Test
    fun bothLibrariesEndUpWithEverything() {
        runBlocking { computer.fill(); phone.fill() }
        // here is the computer's result and there is the phone's.
        val (here, there) = sync()
        assertEquals("phone", here.peer)
        // The computer gains exactly what the phone started with: one match, one game and two
        // positions.
        assertEquals(mapOf("match" to 1, "game" to 1, "position" to 2), here.summary.added)
        // The phone's account of the other side's additions equals the computer's own summary.
        assertEquals(here.summary, there.theirs)
        for (l in listOf(computer, phone)) {
            assertEquals(setOf(1_000L, 2_000L), matches(l))
            assertEquals((computer.positions + phone.positions).toSet(), xgids(l))
            // Two matches of one game each gives 2 games on both sides.
            assertEquals(2, runBlocking { l.sync.matches().sumOf { l.sync.games(it.id).size } })
        }
    }

    @Test
    fun aChangeAfterASyncReachesTheOtherSideOnTheNext() {
        runBlocking { computer.fill(); phone.fill() }
        // After this first sync both sides hold both matches and all four positions, so the edits
        // below touch positions the phone received.
        sync()
        runBlocking {
            val noted = phone.sync.positions().first { it.xgid == computer.positions[0] }
            phone.sync.update(noted.copy(note = "from the phone"))
            val gone = phone.sync.positions().first { it.xgid == computer.positions[1] }
            // Both edits are made on the phone, to positions that came from the computer.
            phone.sync.deletePosition(gone.id)
        }
        // The second sync brings the note to the computer as one change and the deletion as one
        // removal.
        val (here, _) = sync()
        assertEquals(mapOf("position" to 1), here.summary.changed)
        assertEquals(mapOf("position" to 1), here.summary.removed)
        val left = runBlocking { computer.sync.positions() }
        assertEquals("from the phone", left.first { it.xgid == computer.positions[0] }.note)
        assertTrue(left.none { it.xgid == computer.positions[1] })
    }

    @Test
    fun aPhoneWithAnotherKeyIsTurnedAway() {
        runBlocking { computer.fill(); phone.fill() }
        serving { _, server, served ->
            val e = assertFailsWith<SyncException> { dial(SyncLink.newKey(), server.port) }
            assertEquals(SyncException.Reason.WRONG_KEY, e.reason)
            // Turning the phone away does not end serve; it stays active until the server is
            // closed.
            assertTrue(served.isActive)
        }
        // Nothing was exchanged, so each side still has only its own match.
        assertEquals(setOf(1_000L), matches(computer))
        assertEquals(setOf(2_000L), matches(phone))
    }

    @Test
    fun theComputerDialsAPhoneWaitingAtATypedAddress() {
        runBlocking { computer.fill(); phone.fill() }
        // ServerSocket(0) takes a free port from the system, and use closes it again at once.
        val port = ServerSocket(0).use { it.localPort } // nothing answers here, so the phone waits on it
        val (here, _) = serving { key, server, served ->
            coroutineScope {
                val waiting = CompletableDeferred<Unit>()
                // The phone dials the dead port; its onWaiting completes waiting once it reports
                // that it is waiting.
                val dialled = async { dial(key, port) { waiting.complete(Unit) } }
                waiting.await()
                // connectTo is repeated, with up to 500 ms between tries, until serve completes,
                // so an early try that gets no sync does not end the test.
                while (!served.isCompleted) {
                    // The address carries spaces around it; the test only passes if connectTo
                    // accepts it that way.
                    server.connectTo(" 127.0.0.1:$port ")
                    withTimeoutOrNull(500) { served.await() }
                }
                served.await() to dialled.await()
            }
        }
        assertEquals(mapOf("match" to 1, "game" to 1, "position" to 2), here.summary.added)
    }
}
