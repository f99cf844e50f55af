/*
 * Drives DeepDiveViewModel from start to finish on the shared TestApp. dive builds a request that
 * follows the first legal 3-1 play from the base position, analysed with PURETD at depth 1 for
 * checker and cube. runBothScores narrows both score axes, starts the job and waits for the state
 * to stop running. One test checks that every version gets a ranked checker analysis. The other
 * saves all versions as a set and rebuilds the dive from that set.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The deep dive's jobs through DeepDiveViewModel, on the engine stand-in. */
class DeepDiveViewModelTest {
    private val app = TestApp.app

    /** The opening, 3-1 to play, at 3-away 3-away in a 5-point match. */
    private val base = StudyPosition.parse("XGID=-b----E-C---eE---c-e----B-:0:0:1:31:2:2:0:5:10")

    private fun dive(): DeepDiveViewModel {
        // Takes the first legal 3-1 play, so both tests follow the same move.
        val move = MoveGenerator.legalMoves(base.board, 0, 3, 1).first()
        return DeepDiveViewModel(app, DeepDiveRequest(base, DeepDive.Tracked.Play(move),
            engine = EngineKind.PURETD, checker = Depth(1), cube = Depth(1)))
    }

    /** Both scores from 3-away to 2-away, before Crawford only: four versions. */
    private fun DeepDiveViewModel.runBothScores(): DeepDiveState = runBlocking {
        bothScores()
        // d runs over the two score axes, 0 and 1; the range 3 to 2 on each gives 2×2
        // combinations.
        for (d in 0..1) {
            setScoreRange(d, 3, 2, false)
            setScoreKinds(d, true, false, false)
        }
        start()
        // Waits on the state flow for the first state that is no longer running, for at most two
        // minutes.
        withTimeout(120_000) { state.first { !it.running } }
    }

    @Test
    fun aDiveOverBothScoresAnalysesEveryVersionAndRanksItsPlays() {
        val st = dive().runBothScores()
        assertEquals(4, st.versions.size, st.message)
        assertTrue(st.results.all { it?.analysis?.checker != null }, "${st.results}")
        st.results.forEach { r ->
            val plays = r!!.analysis!!.checker!!.candidates
            // Candidates come best first: each list equals itself sorted by descending equity.
            assertEquals(plays.sortedByDescending { it.equity }, plays)
        }
        // The followed play has a loss in every version, and somewhere the best play has none.
        assertTrue(st.losses.all { it[0] is Loss.Value }, "${st.losses}")
        assertTrue(st.results.indices.all { st.leadOf(it) != null })
    }

    @Test
    fun savedVersionsComeBackAsASetAndTheDiveReopens() = runBlocking {
        val vm = dive()
        val st = vm.runBothScores()
        val done = CompletableDeferred<Unit>()
        // save reports completion only through its callback, which completes done.
        vm.save("Both scores", DeepDiveViewModel.Which.ALL) { done.complete(Unit) }
        withTimeout(30_000) { done.await() }
        // Takes the newest set with this name, so sets left in the shared data by earlier runs are
        // passed over.
        val set = app.sets.sets().filter { it.name == "Both scores" }.maxBy { it.id }
        assertEquals(st.versions.size, app.sets.positionIds(set.id).size)
        // Reopens the dive from the saved set id. The first state of the new view model already
        // holds the stored versions, their analyses and the tracked play.
        val again = DeepDiveViewModel(app, DeepDiveRequest.saved(set.id)!!).state.value
        assertEquals(st.versions.map { it.position }, again.versions.map { it.position })
        assertEquals(st.results.map { it?.analysis }, again.results.map { it?.analysis })
        assertEquals(st.tracked, again.tracked)
        assertTrue(again.saved)
    }
}
