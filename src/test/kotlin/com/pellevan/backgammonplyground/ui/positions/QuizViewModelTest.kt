/*
 * Tests QuizViewModel on the shared app for each way a quiz is started: from saved folders, from a
 * stored match's decisions, from a set with a starting rotation, and from an error kept from New
 * errors. Each test makes its own data, builds a view model, and then waits on its state flow with
 * until. until blocks until the first state that meets a condition. Answers are given only once a
 * loaded, idle question shows, and next is called only after a result appears. The init block
 * fixes the depths first, because the shared settings hold whatever another test wrote.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.GameResult
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionSeries
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.BlunderEntity
import com.pellevan.backgammonplyground.data.QuizVerdict
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.review.keepBlunder
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The quiz's jobs through QuizViewModel on the test app and the engine stand-in. */
class QuizViewModelTest {
    private val app = TestApp.app

    init {
        // Quick depths on the engine stand-in, whatever other tests left in the settings.
        runBlocking { app.settings.update { it.copy(checkerPlies = 1, cubePlies = 1, matchChecker = -1, matchCube = -1, quizOwnDepths = false, quizReanalyze = false) } }
    }

    /** [player] played the second 3-1 in the opening, 0.2 behind the first. */
    private fun openingBlunder(player: Int): DecisionRecord {
        // legalMoves lists the 3-1 plays from the starting board. moves[0] is used as the best
        // play and moves[1] as the play made.
        val moves = MoveGenerator.legalMoves(Board.INITIAL, player, 3, 1)
        // Both candidates share these five probabilities, so only their equities differ.
        val probs = listOf(0.5f, 0.1f, 0f, 0.1f, 0f)
        // The best play has equity 0.2 and the play made has 0.0, which gives the 0.2 error
        // recorded below.
        val best = Candidate(moves[0], 0.2f, probs, 2)
        val played = Candidate(moves[1], 0.0f, probs, 2)
        return DecisionRecord(player, DecisionKind.CHECKER, Board.INITIAL, CubeState(), listOf(0, 0), false,
            dice = Dice(3, 1), move = played.move, error = 0.2f, counted = true,
            checker = CheckerAnalysis(listOf(best, played), 1, 0f, 0.2f, 0f, moves.size, 2))
    }

    /**
     * This blocks the test thread until state emits a value that passes what, for up to 60 s, and
     * returns that value. The next step then acts on a settled state.
     */
    private fun QuizViewModel.until(what: (QuizState) -> Boolean): QuizState =
        runBlocking { withTimeout(60_000) { state.first(what) } }

    /** Cube positions (no dice), each a different race. */
    private fun cube(i: Int) = StudyPosition.parse("XGID=-${"BCDEF"[i]}${"-".repeat(20)}bbb-:0:0:1:00:0:0:0:0:10")

    @Test
    fun threeSavedPositionsAnsweredRightWrongRightAreCounted(): Unit = runBlocking {
        // The name repeats across runs, so the checks use the saved ids and counts taken before
        // the quiz rather than the folder's full contents.
        val folder = app.positions.createCategory("Quiz test")
        val ids = (0..2).map {
            // Each position is saved with NO_DOUBLE as its answer, so DOUBLE, given second, is the
            // one wrong answer.
            app.positions.save(cube(it), "test", "", listOf(folder), answer = MyAnswer(cube = DecisionKind.NO_DOUBLE))
        }
        val answersBefore = app.positions.quizAnswers().size
        // The database keeps tallies from earlier runs, so the checks below compare against these
        // copies.
        val before = ids.map { app.positions.savedPosition(it)!!.entity }
        val vm = QuizViewModel(app, QuizSpec(folders = listOf(folder)))
        for (kind in listOf(DecisionKind.NO_DOUBLE, DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE)) {
            // The test waits for a loaded question that is not busy before answering.
            vm.until { !it.loading && it.current != null && !it.busy }
            vm.answerCube(kind)
            vm.until { it.result != null }
            vm.next()
        }
        val st = vm.until { it.finished }
        // Three were answered and two were right.
        assertEquals(listOf(3, 2), listOf(st.answered, st.right))
        assertEquals(listOf(true, false, true), st.history.map { it.result.right })
        val saved = ids.map { app.positions.savedPosition(it)!!.entity }
        // Across the three positions, quizRight rises by 2 and quizWrong by 1.
        assertEquals(2, saved.sumOf { it.quizRight } - before.sumOf { it.quizRight })
        assertEquals(1, saved.sumOf { it.quizWrong } - before.sumOf { it.quizWrong })
        val recorded = app.positions.quizAnswers().drop(answersBefore)
        // Both lists are sorted, so the order of the recorded answers is not checked.
        assertEquals(listOf(QuizVerdict.RIGHT, QuizVerdict.WRONG, QuizVerdict.RIGHT).map { it.name }.sorted(),
            recorded.map { it.verdict }.sorted())
    }

    @Test
    fun aGameQuizAsksTheDecisionsOfAStoredMatch(): Unit = runBlocking {
        val rules = MatchRules(length = 3)
        val id = app.repository.createMatch(rules, CpuLevel.EXPERT, null)
        // Both players blundered a 3-1 in the opening.
        val decisions = (0..1).map(::openingBlunder)
        var m = MatchState(id = id, rules = rules, cpuLevel = CpuLevel.EXPERT)
        // Player 0 wins the game as a single worth 1 point; saveFinishedGame then stores the
        // decisions with the game's summary.
        m = m.copy(game = m.game.copy(decisions = decisions, result = GameResult(0, WinType.SINGLE, 1)))
        app.repository.saveFinishedGame(m, Summaries.of(m.game, rules.length))

        // GameQuizSpec(id) takes the questions from this match's decisions instead of from
        // folders.
        val vm = QuizViewModel(app, QuizSpec(), GameQuizSpec(id))
        val st = vm.until { !it.loading }
        // The queue follows decision order, and each question's position equals StudyPosition.of
        // for that decision at match length 3.
        assertEquals(decisions.map { StudyPosition.of(it, 3, false)!!.xgid }, st.queue.map { it.position.xgid })
        // theirs holds only the second question, the one player 1 played, and a game quiz is
        // expected to be detached.
        assertEquals(setOf(st.queue[1].id), st.theirs)
        assertEquals(true, st.detached)
    }

    @Test
    fun aSetQuizStartsAtItsRotation(): Unit = runBlocking {
        val items = (0..2).map { PositionSeries.Item(cube(it), true) }
        val setId = app.sets.create("Rotation", items, false, "", "", 0)
        // A count of 2 starting at 2 wraps around the three items, so the queue is item 2 and then
        // item 0.
        val vm = QuizViewModel(app, QuizSpec(), set = SetQuizSpec(setId, count = 2, start = 2))
        val st = vm.until { !it.loading }
        assertEquals(listOf(cube(2), cube(0)).map { it.xgid }, st.queue.map { it.position.xgid })
    }

    @Test
    fun anErrorKeptFromNewErrorsQuizzesTheBestMoveRightAndTheBlunderWrong(): Unit = runBlocking {
        val d = openingBlunder(0)
        val b = SavedBlunder(BlunderEntity(matchId = -7, gameNumber = 1, decisionIndex = 0, playedAt = 0,
            matchLength = 3, cpuLevel = "EXPERT", error = 200f, record = ""), d)
        // Kept with the errors split by kind: filed into the checker errors' folder.
        keepBlunder(app, b, split = true)
        // linkedFolder finds the folder linked to the CHECKER kind; the !! fails the test if
        // keepBlunder filed nothing there.
        val folder = app.positions.linkedFolder(setOf("CHECKER"), false)!!
        // There are two rounds: dragging the best candidate must be judged right, and dragging the
        // play made must be judged wrong.
        for ((move, right) in listOf(d.checker!!.candidates[0].move to true, d.move!! to false)) {
            // Each round uses a new view model in NEWEST order, so the position just kept is
            // expected to be asked first.
            val vm = QuizViewModel(app, QuizSpec(folders = listOf(folder), order = QuizOrder.NEWEST))
            vm.until { !it.loading && it.movable.isNotEmpty() && !it.busy }
            // Each step of the move is dragged from its source point to its target, and done then
            // submits the move.
            for (step in move.steps) vm.drag(step.from, step.to)
            vm.done()
            assertEquals(right, vm.until { it.result != null }.result!!.right)
        }
    }
}
