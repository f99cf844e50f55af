/*
 * Tests that the statistics report counts finished matches. Two 1-point matches are stored through
 * the repository, and the report is read before and after. The shared database keeps matches from
 * other tests and runs, so every check is on the difference between the two reports.
 */
package com.pellevan.backgammonplyground.ui.stats

import com.pellevan.backgammonplyground.TestApp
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
import com.pellevan.backgammonplyground.data.StatsFilter
import com.pellevan.backgammonplyground.data.StatsReport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The statistics report through StatsViewModel on the test app's database. */
class StatsViewModelTest {
    private val app = TestApp.app
    private val vm = StatsViewModel(app)

    /**
     * load is followed by a wait for the first state with loading false; the !! fails if that
     * state has no report.
     */
    private fun report(): StatsReport = runBlocking {
        vm.load(StatsFilter())
        withTimeout(30_000) { vm.state.first { !it.loading }.report!! }
    }

    /** A 1-point match, won by [winner] with [type]; the human's one checker play cost [error]. */
    private suspend fun play(winner: Int, type: WinType, error: Float) {
        val rules = MatchRules(length = 1)
        val id = app.repository.createMatch(rules, CpuLevel.EXPERT, null)
        // One checker decision by player 0 on the starting board, carrying the given error.
        val d = DecisionRecord(0, DecisionKind.CHECKER, Board.INITIAL, CubeState(), listOf(0, 0), false,
            error = error, counted = true)
        var m = MatchState(id = id, rules = rules, cpuLevel = CpuLevel.EXPERT)
        // The game's points come from type.ordinal + 1.
        m = m.copy(game = m.game.copy(decisions = listOf(d), result = GameResult(winner, type, type.ordinal + 1)))
        app.repository.saveFinishedGame(m, Summaries.of(m.game, rules.length))
        // saveFinishedGame stores the game with its summary, and finishMatch then closes the
        // match.
        app.repository.finishMatch(m.finishGame())
    }

    @Test
    fun twoStoredMatchesGiveTheirResultsAndPerformance() {
        val before = report()
        runBlocking {
            // Player 0 wins a gammon after a play that cost 0.01; player 1 then wins a single
            // after player 0's play cost 0.2.
            play(0, WinType.GAMMON, 0.01f)
            play(1, WinType.SINGLE, 0.2f)
        }
        val after = report()
        // Two matches, one won: the gammon win is the one win, and only the 0.2 play counts as a
        // blunder.
        assertEquals(2, after.matchesPlayed - before.matchesPlayed)
        assertEquals(1, after.matchesWon - before.matchesWon)
        assertEquals(listOf(2, 1), listOf(after.gamesPlayed - before.gamesPlayed, after.gamesWon - before.gamesWon))
        assertEquals(1, after.gammonsWon - before.gammonsWon)
        assertEquals(2, after.human.checkerDecisions - before.human.checkerDecisions)
        assertEquals(1, after.human.checkerBlunders - before.human.checkerBlunders)
        // Neither match records a decision for the CPU side, so its count does not change.
        assertEquals(0, after.cpu.decisions - before.cpu.decisions)
    }
}
