/*
 * Tests the review and New errors view models on matches imported from a short .mat text. The text
 * is parsed and replayed once into imported. stored copies that into the database as a new match
 * and can overwrite decision errors, so each test works on its own match id. The tests cover
 * stepping through every decision and the mistakes filter, analyzing again and then restoring the
 * file's analysis, exporting back to .mat, and keeping, removing and undoing a saved error. The
 * view models do their work in the background, so the checks wait for the first loaded state or
 * poll with eventually.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatImport
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.BlunderSort
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** The review and New errors view models over a stored match, on a database under target and the
 *  engine stand-in. */
class ReviewTest {
    private val app = TestApp.app

    // Entries from column 20 on are the right-hand player's.
    private val mat = """
        ; [Player 1 "Alice"]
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

    /**
     * getOrThrow fails at once if the text cannot be read, and you = 0 replays the match with
     * player 0 as you.
     */
    private val imported = MatImport.replay(MatchFileRead.read("short.mat", mat.toByteArray()).getOrThrow().match, you = 0)

    /** A fresh copy of the match in the database, with the errors [errorOf] gives; its id. */
    private suspend fun stored(errorOf: ((game: Int, d: DecisionRecord) -> Float?)? = null): Long {
        // withAnalysis with minError 0f brings every decision in; first() takes the first result
        // the import emits and its matchId.
        val id = app.repository.importMatch(imported, blundersBoth = false, withAnalysis = true, minError = 0f).first().matchId
        if (errorOf != null) app.repository.games(id).forEachIndexed { gi, (e, g) ->
            val ds = g.decisions.map { d -> errorOf(gi, d)?.let { d.copy(error = it, pending = false) } ?: d }
            // Each game is written back as reanalyzed, so the review reads the new errors.
            app.repository.saveReanalyzedGame(e, g.copy(decisions = ds), 3)
        }
        return id
    }

    /**
     * Waits up to 10 s for the first state whose loading is false.
     */
    private suspend fun ReviewViewModel.loaded() = withTimeout(10_000) { state.first { !it.loading } }

    /**
     * withTimeoutOrNull gives null after 30 s, and assertNotNull turns that into a failure named
     * by what.
     */
    private suspend fun eventually(what: String, check: suspend () -> Boolean) =
        assertNotNull(withTimeoutOrNull(30_000) { while (!check()) delay(20) }, what)

    @Test
    fun reviewGoesFromTheFirstDecisionToTheLastAndTheMistakesFilterStopsOnlyAtMistakes(): Unit = runBlocking {
        // Alice's opening play and Bob's reply are errors; only Alice's is hers.
        val id = stored { g, d -> if (g == 0 && d.kind == DecisionKind.CHECKER) 0.3f else null }
        // startGame = 1 is expected to open at game index 0 and position 0, as the next check
        // shows.
        val vm = ReviewViewModel(app, id, startGame = 1)
        val st = vm.loaded()
        assertEquals(0 to 0, st.gameIndex to st.position)
        val seen = mutableListOf(st.current)
        // The test steps with next and collects each decision it lands on. The loop ends when next
        // leaves game and position unchanged, at the last decision.
        while (true) {
            val before = vm.state.value.gameIndex to vm.state.value.position
            vm.next()
            if (vm.state.value.gameIndex to vm.state.value.position == before) break
            seen += vm.state.value.current
        }
        // The number seen must equal the sum of decisions over all games, counted by copying the
        // state with each game index in turn.
        assertEquals(st.games.indices.sumOf { st.copy(gameIndex = it).decisions.size }, seen.size)
        assertEquals(vm.state.value.games.last().second.decisions.last(), seen.last())

        vm.setFilter(ReviewFilter.MISTAKES)
        // Selecting game 0 again reads its decisions under the new filter.
        vm.selectGame(0)
        val mistakes = vm.state.value.decisions.map { it.value }
        assertEquals(1, mistakes.size)
        // Exactly one decision is left, player 0's, at ERROR severity or worse; player 1's reply
        // is filtered out.
        assertTrue(mistakes.all { it.player == 0 && vm.state.value.severityOf(it).atLeast(Severity.ERROR) })
        vm.selectGame(1)
        // From game 1, previousMistake goes back to the only mistake, at game 0 and position 0.
        // nextMistake from there finds no later one and stays put.
        vm.previousMistake()
        assertEquals(0 to 0, vm.state.value.gameIndex to vm.state.value.position)
        vm.nextMistake()
        assertEquals(0 to 0, vm.state.value.gameIndex to vm.state.value.position)
        // A position left past the end of a shrunken list still finds the stop before it.
        assertEquals(0 to 0, vm.state.value.copy(position = 99).getPreviousMistake())
    }

    @Test
    fun analyzeAgainRewritesTheDecisionAndRestoreBringsTheOriginalBack(): Unit = runBlocking {
        // The file's own analysis of the opening play, at 2 plies.
        val re = Reanalysis(app.engine.of(EngineKind.PURETD), Depth(2).code, Depth(2).code)
        // The test builds a copy of the match whose first decision carries a 2-ply analysis made
        // here, so restore has a file analysis to bring back.
        val g = imported.games[0]
        // run evaluates the decision with app.engine as the receiver; pending false marks the
        // result as done.
        val first = app.engine.run { re.decision(g.state.decisions[0], 3, false) }.copy(pending = false)
        val games = listOf(MatImport.ImportedGame(g.number, g.score, g.state.copy(decisions = listOf(first) + g.state.decisions.drop(1)))) + imported.games.drop(1)
        // ImportedMatch is rebuilt with the new games, and every other field is taken from
        // imported.
        val withAnalysis = imported.run { MatImport.ImportedMatch(rules, names, startedAt, games, score, winner, skipped) }
        val id = app.repository.importMatch(withAnalysis, blundersBoth = false, withAnalysis = true, minError = 0f).first().matchId
        val vm = ReviewViewModel(app, id, startGame = 1)
        val original = vm.loaded().games[0].second.decisions[0]
        assertEquals(first.checker, original.checker)
        // A 1-ply analysis is requested, so success changes the checker analysis and stores plies
        // of Depth(1).code.
        vm.reanalyze(ReanalyzeRequest(EngineKind.PURETD, Depth(1), Depth(1)))
        // The test waits until the first decision's checker has changed and no "review" item is
        // left in the work list.
        eventually("analyzed again") { vm.state.value.games[0].second.decisions[0].checker != original.checker && "review" !in app.work.items.value }
        assertEquals(Depth(1).code, app.repository.games(id)[0].second.decisions[0].checker?.plies)
        assertTrue(anyReanalyzedSinceImport(vm.state.value, vm))

        vm.restoreOriginal()
        // restoreOriginal must put the imported decision back in the state and, as the next check
        // shows, in the database.
        eventually("restored") { vm.state.value.games[0].second.decisions[0] == original }
        assertEquals(original, app.repository.games(id)[0].second.decisions[0])
    }

    @Test
    fun aMatchExportedAsMatReadsBackToTheSameMoves(): Unit = runBlocking {
        val vm = ReviewViewModel(app, stored())
        vm.loaded()
        // exportMat(true) gives a file name and .mat text; a null result fails the test.
        val (name, text) = assertNotNull(vm.exportMat(true))
        assertTrue(name.endsWith("match.mat"))
        val back = MatImport.replay(MatImport.parse(text), you = 0)
        // Only the kind and move of each decision are compared, not the analysis.
        fun moves(m: MatImport.ImportedMatch) = m.games.map { g -> g.state.decisions.map { it.kind to it.move } }
        assertEquals(moves(imported), moves(back))
        assertEquals(imported.score, back.score)
    }

    @Test
    fun aKeptBlunderGoesToMyPositionsAndARemovedOneComesBackOnUndo(): Unit = runBlocking {
        val id = stored()
        // Alice's checker play in each game is saved as a new error.
        app.repository.games(id).forEach { (e, g) ->
            val i = g.decisions.indexOfFirst { it.player == 0 && it.kind == DecisionKind.CHECKER }
            // Each game's first checker decision by player 0 is saved as a new error, with error
            // 0.3 at ERROR severity.
            app.repository.saveIfBlunder(g.decisions[i].copy(error = 0.3f, pending = false), id, e.number, i, 3, "x", Severity.ERROR)
        }
        val ours = app.repository.blunders(BlunderSort.NEWEST).filter { it.entity.matchId == id }
        // There is one error for each of the two games.
        assertEquals(2, ours.size)
        val vm = BlunderViewModel(app, ours[0].entity.id)
        withTimeout(10_000) { vm.state.first { !it.loading } }
        val kept = vm.state.value.current!!
        val xgid = StudyPosition.of(kept.decision, 3, true)!!.xgid
        // The database outlives a run: a copy kept by an earlier run goes first.
        app.positions.positions(null).filter { it.position.xgid == xgid }.forEach { app.positions.remove(it.entity.id) }

        vm.keep()
        eventually("kept into My positions") { app.positions.positions(null).any { it.position.xgid == xgid } }
        // Keeping moves the error out of New errors as well as into My positions.
        eventually("kept out of New errors") { app.repository.blunders(BlunderSort.NEWEST).none { it.entity.id == kept.entity.id } }

        // removeCurrent returns the removed entity, which undoRemove takes back later; a null
        // result fails the test.
        val removed = assertNotNull(vm.removeCurrent())
        eventually("removed") { app.repository.blunders(BlunderSort.NEWEST).none { it.entity.id == removed.id } }
        assertTrue(vm.state.value.blunders.none { it.entity.id == removed.id })
        vm.undoRemove(removed)
        eventually("back on undo") { vm.state.value.blunders.any { it.entity.id == removed.id } }
    }
}
