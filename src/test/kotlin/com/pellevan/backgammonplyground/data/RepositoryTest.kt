/*
 * Tests the match repository against a real database file in a temp directory, which the
 * after-test hook closes and deletes. The tests move a one-game match from current into history,
 * clear history while another match is still in progress, and save the same blunder twice
 * expecting one stored row and one report.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.GameResult
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.WinType
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class RepositoryTest {
    private val dir = Files.createTempDirectory("plyground").toFile()
    private val db = AppDatabase.create(File(dir, "plyground.db").path)
    private val repo = Repository(db)

    @AfterTest
    fun close() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun aMatchPlayedToTheEndIsInTheHistory(): Unit = runBlocking {
        val rules = MatchRules(length = 1)
        val id = repo.createMatch(rules, CpuLevel.EXPERT, null)
        var m = MatchState(id = id, rules = rules, cpuLevel = CpuLevel.EXPERT)
        repo.saveCurrent(m)
        assertEquals(id, repo.loadCurrent()?.id)

        // A gammon scores 2 for side 0, which wins the 1-point match in a single game.
        m = m.copy(game = m.game.copy(result = GameResult(0, WinType.GAMMON, 2)))
        repo.saveFinishedGame(m, Summaries.of(m.game, rules.length))
        m = m.finishGame()
        repo.finishMatch(m)
        repo.clearCurrent()

        val row = repo.history().single()
        // The history row reads status 1, human score 2 from the gammon, winner 0 and one game
        // played.
        assertEquals(listOf(1, 2, 0, 1), listOf(row.status, row.humanScore, row.winner, row.games))
        assertEquals(1, repo.games(id).size)
        assertNull(repo.loadCurrent())
    }

    @Test
    fun deletingAllMatchesKeepsTheMatchInProgressWithItsGames(): Unit = runBlocking {
        val rules = MatchRules(length = 3)
        // Two matches with the same rules each get one finished game, and only the first is ended,
        // as abandoned.
        val (done, playing) = List(2) { repo.createMatch(rules, CpuLevel.EXPERT, null) }
        for (id in listOf(done, playing)) {
            val m = MatchState(id = id, rules = rules, cpuLevel = CpuLevel.EXPERT)
                .let { it.copy(game = it.game.copy(result = GameResult(0, WinType.SINGLE, 1))) }
            repo.saveFinishedGame(m, Summaries.of(m.game, rules.length))
            if (id == done) repo.finishMatch(m.finishGame(), abandoned = true)
        }

        repo.clearMatchHistory()

        // Clearing history removes the ended match's games and leaves the one game of the match in
        // progress.
        assertEquals(listOf(1, 0), listOf(playing, done).map { repo.games(it).size })
        assertTrue(repo.history().none { it.id == done })
    }

    @Test
    fun aBlunderSavedTwiceIsStoredAndReportedOnce(): Unit = runBlocking {
        // A checker decision with error 0.3 in a 5-point match, enough for saveIfBlunder to store
        // a row.
        val d = DecisionRecord(0, DecisionKind.CHECKER, Board.INITIAL, CubeState(), listOf(0, 0), false, error = 0.3f)
        val m = MatchState(id = 1, rules = MatchRules(length = 5), cpuLevel = CpuLevel.EXPERT)
            .let { it.copy(game = it.game.copy(decisions = listOf(d))) }
        var reported = 0
        // Counts each call of the new-blunder callback, so a repeat report would show up.
        repo.onNewBlunder = { reported++ }

        // The second call, with the same match and index, must neither add a row nor report again.
        repo.saveIfBlunder(m, 0)
        repo.saveIfBlunder(m, 0)

        assertEquals(1, repo.blunders(BlunderSort.NEWEST).size)
        assertEquals(1, reported)
    }
}
