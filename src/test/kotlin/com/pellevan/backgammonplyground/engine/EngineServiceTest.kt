/*
 * Runs real searches through EngineService and checks the answers against the move generator and
 * the cube rules. Ranked plays must cover each board the roll can reach exactly once, best first,
 * and a won race must be a double and pass. The computer must play a legal move at each level,
 * Stop must end a long games search, and the games search must report GPU turns when the GPU is
 * switched on.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeContext
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.GameSearch
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.Step
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Searches through EngineService on the native stand-in the build makes (stubs/native). */
class EngineServiceTest {

    private val service = EngineService()
    /**
     * Match length 0 here for money play, against 7 in the match context below, which also differs
     * in the fourth flag.
     */
    private val money = CubeContext(0, listOf(0, 0), false, true, CubeState(), 0)
    private val match = CubeContext(7, listOf(0, 0), false, false, CubeState(), 0)

    /** The opening after the computer ran 24/14 with 6-4: blots on both sides, the human to roll. */
    private val board = Board.INITIAL.applyMove(1, Move(listOf(Step(23, 17), Step(17, 13))))

    private fun side(vararg pointCounts: Pair<Int, Int>) = IntArray(25).also { s ->
        for ((p, n) in pointCounts) s[p] = n
    }

    /**
     * A set of boards, because several moves can reach the same board and the tests compare where
     * plays lead rather than how.
     */
    private fun legalBoards(b: Board, d1: Int, d2: Int) =
        MoveGenerator.legalMoves(b, 0, d1, d2).map { b.applyMove(0, it) }.toSet()

    @Test
    fun playsComeBackBestFirstOnePerResultingBoardAllLegal() = runBlocking {
        // The last move the generator lists is treated as the one played, so the result must also
        // locate it among the candidates.
        val played = MoveGenerator.legalMoves(board, 0, 5, 2).last()
        val r = service.run(waiting = Waiting.ANALYSIS) { it.rankMoves(board, money, 5, 2, Depth(2).code, played) }
        val boards = r.candidates.map { board.applyMove(0, it.move) }
        // The candidates cover exactly the boards reachable with 5-2, with no board repeated.
        assertEquals(legalBoards(board, 5, 2), boards.toSet())
        assertEquals(boards.size, boards.toSet().size)
        assertEquals(r.candidates.sortedByDescending { it.equity }, r.candidates)
        // Depth(2).code is passed as the search depth, and each candidate must report that same
        // code in plies.
        assertTrue(r.candidates.all { it.plies == Depth(2).code })
        // playedIndex is checked through the board it leads to, not through the Move itself.
        assertEquals(board.applyMove(0, played), boards[r.playedIndex])
    }

    @Test
    fun cubeDecisionOfAWonRace() = runBlocking {
        // The human bears off its last three checkers; the computer has ten on its 6-point.
        val race = Board.fromSides(side(0 to 2, 1 to 1), side(5 to 10))
        val e = service.run(waiting = Waiting.ANALYSIS) { it.cubeDecision(race, money, Depth(2).code) }
        assertTrue(e.cubeAvailable && e.shouldDouble && !e.shouldTake, "$e")
        assertEquals(Depth(2).code, e.plies)
        // With a cube of 2 owned by side 1, the human has no cube to turn, so both availability
        // and the double must be false.
        val owned = money.copy(cube = CubeState(2, 1))
        val theirs = service.run(waiting = Waiting.ANALYSIS) { it.cubeDecision(race, owned, Depth(2).code) }
        assertFalse(theirs.cubeAvailable || theirs.shouldDouble)
        // In a match the tree search answers in equity of the cube: a pass is worth 1.
        val m = service.run(waiting = Waiting.ANALYSIS) { it.cubeDecision(race, match, Depth(3).code) }
        // A pass is fixed at 1 in cube equity, so doubleTake above it means taking costs the taker
        // more than passing.
        assertEquals(1f, m.doublePass, 1e-4f)
        assertTrue(m.doubleTake > m.doublePass && !m.shouldTake && m.probs[0] > 0.99f, "$m")
    }

    @Test
    fun computerMoveIsLegalAtEachLevel() = runBlocking {
        val legal = legalBoards(board, 5, 2)
        // Every CpuLevel must choose a move whose board is among the legal ones for 5-2.
        for (level in CpuLevel.entries) {
            val m = service.run(waiting = Waiting.PLAY) { it.chooseMove(board, match, 5, 2, level) }
            assertTrue(board.applyMove(0, m) in legal, "$level played $m")
        }
        // On the bar against a closed board there is no move.
        val closed = Board.fromSides(side(24 to 1, 5 to 14), side(0 to 2, 1 to 2, 2 to 2, 3 to 2, 4 to 2, 5 to 2, 12 to 3))
        assertEquals(Move.NONE, service.run(waiting = Waiting.PLAY) { it.chooseMove(closed, match, 6, 6, CpuLevel.EXPERT) })
    }

    @Test
    fun stopRequestEndsALongSearch() = runBlocking {
        // One games worker, so 288 games a side take seconds; Stop comes once the games have begun.
        service.gameThreads = 1
        val long = Depth(3, MoveFilter.WIDE, GameSearch.TC288)
        // The search runs on Default inside a GameRun context, while this blocking thread watches
        // progress and then calls Stop.
        val search = async(Dispatchers.Default) {
            withContext(GameRun()) {
                service.run(waiting = Waiting.ANALYSIS) { it.cubeDecision(board, match, long.code) }
            }
        }
        // Waits up to a minute for progress from the games search with at least one game done, so
        // Stop arrives during the games and not before them.
        withTimeout(60_000) { service.progress.first { it != null && it.what == GamesSearch.WHAT && it.done > 0 } }
        service.stopSearch()
        // The stopped search still returns a result, and its plies code decodes back to a Depth
        // that either has no games search or is flagged incomplete.
        val d = Depth.of(withTimeout(10_000) { search.await() }.plies!!)
        assertTrue(d.search == null || d.incomplete, d.label())
    }

    @Test
    fun gamesSearchRunsThroughGpuGamesWhenSwitchedOn() = runBlocking {
        // The GPU setting is given before the search, so gpuState must read "on" once the search
        // has run.
        service.gpuWanted = EngineService.GpuSetting(fma = false, tile = "4")
        val depth = Depth(3, MoveFilter.WIDE, GameSearch.TC48)
        val e = service.run(waiting = Waiting.ANALYSIS) { it.cubeDecision(board, match, depth.code) }
        assertTrue(service.gpuState.startsWith("on"), service.gpuState)
        assertEquals(depth.code, e.plies)
        // takeStats returns text containing a count followed by "game turns", and the regex pulls
        // out that count, which must be above zero.
        val turns = Regex("""(\d+) game turns""").find(service.engine.gpu!!.takeStats())!!.groupValues[1]
        assertTrue(turns.toInt() > 0)
    }
}
