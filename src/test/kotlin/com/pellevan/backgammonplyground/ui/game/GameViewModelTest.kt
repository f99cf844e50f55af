/*
 * Plays against the computer through GameViewModel, using the calls the game screen makes. Each
 * test builds its view model with game. game points Dispatchers.Main at a test dispatcher on
 * runTest's scheduler, clears the current match and writes quick settings. It then waits until the
 * view model has loaded those settings. Every wait is until, which takes the first state matching
 * a predicate. Results are checked in the UI state and in what the repository saved. Background
 * analysis runs outside virtual time, so the waits for it poll the repository with real delays.
 * tearDown cancels the view model's scope and restores Main.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.TestApp
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchFileRead
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MoveGenerator
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.AnimationSpeed
import com.pellevan.backgammonplyground.data.AnalysisTiming
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.data.TrainingMode
import com.pellevan.backgammonplyground.ui.home.importFile
import androidx.compose.runtime.mutableStateOf
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext

/**
 * Plays against the computer through GameViewModel as the game screen drives it, on the engine
 * stand-in and the test data folder. The view model's waits run on virtual time.
 */
class GameViewModelTest {
    private val app = TestApp.app
    /**
     * Kept in a field so tearDown can cancel this view model's scope even when a test fails.
     */
    private var vm: GameViewModel? = null

    @AfterTest
    fun tearDown() {
        // The scope is cancelled before Main is reset, so no pending work is left on the test
        // dispatcher.
        vm?.viewModelScope?.cancel()
        Dispatchers.resetMain()
    }

    /** A view model with no match in play and the given settings on top of quick test ones. */
    private suspend fun TestScope.game(change: (Settings) -> Settings = { it }): GameViewModel {
        // Main must point at the test dispatcher before the view model is built, because
        // viewModelScope dispatches on Main.
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        // Clears any match left current by an earlier test, so the new view model starts with
        // none.
        app.repository.clearCurrent()
        // Writes one-ply checker and cube play, instant animation, and no automatic forced moves
        // or bear-offs. change is applied on top, so a test can turn on manual dice or turn off
        // analysis during play.
        app.settings.update {
            change(
                it.copy(
                    animation = AnimationSpeed.INSTANT, manualDice = false, autoForced = false,
                    autoBearOff = false, checkerPlies = 1, cubePlies = 1, matchChecker = -1, matchCube = -1,
                    trainingMode = TrainingMode.AFTER_GAME, analysisTiming = AnalysisTiming.BACKGROUND,
                    analyzeDuringPlay = true,
                ),
            )
        }
        val s = app.settings.settings.first()
        // Waiting until the state's settings equal s makes sure the view model has seen the
        // updated settings, not an earlier copy.
        return GameViewModel(app).also { vm = it; it.until { st -> !st.loading && st.settings == s } }
    }

    private suspend fun GameViewModel.until(p: (GameUiState) -> Boolean) = state.first(p)

    /** A new match whose opening roll is entered by hand: [you] against the computer's [cpu]. */
    private suspend fun GameViewModel.openWith(rules: MatchRules, you: Int, cpu: Int) {
        newMatch(rules, CpuLevel.EXPERT, null, EngineKind.PURETD)
        // With manual dice on, the opening roll is asked for with a request flagged opening; the
        // pair answers the user's die first.
        until { it.diceRequest?.opening == true }
        answerDice(you to cpu)
    }

    @Test
    fun aOnePointMatchIsPlayedToItsSavedResult() = runTest(timeout = 120.seconds) {
        val vm = game()
        vm.newMatch(MatchRules(length = 1), CpuLevel.EXPERT, null, EngineKind.PURETD)
        // The user rolls and plays each own turn by dragging a legal move, until both sides moved.
        fun moved(p: Int, s: GameUiState) =
            s.match!!.game.decisions.any { it.player == p && it.kind == DecisionKind.CHECKER }
        while (true) {
            // Waits until nothing is busy and either both sides have made a checker decision, or
            // it is the user's turn to roll, or the user's turn to move with checkers that can
            // move.
            val st = vm.until { s ->
                val g = s.match?.game
                g != null && !s.busy && (moved(0, s) && moved(1, s) ||
                    g.turn == 0 && (g.phase == Phase.PRE_ROLL || g.phase == Phase.MOVING && s.movable.isNotEmpty()))
            }
            val g = st.match!!.game
            if (moved(0, st) && moved(1, st)) break
            if (g.phase == Phase.PRE_ROLL) {
                vm.roll()
            } else {
                // Drags the first legal move for the rolled dice step by step and then confirms
                // it.
                val move = MoveGenerator.legalMoves(g.board, 0, g.dice!!.d1, g.dice.d2).first()
                for (step in move.steps) vm.drag(step.from, step.to)
                vm.confirmMove()
            }
            // Waits until the game object changes by identity, so the next round of the loop sees
            // the state after this action.
            vm.until { it.match?.game !== g }
        }
        // After each side has moved once, startAutoFinish plays out the rest and the test waits
        // for gameOver.
        vm.startAutoFinish()
        val over = vm.until { it.gameOver != null }.gameOver!!
        // A 1-point match ends with its first game, and its winner has at least one point.
        assertTrue(over.matchOver && over.score[over.result.winner] >= 1, "$over")
        val saved = app.repository.games(over.matchId)
        assertEquals(1, saved.size)
        assertEquals(over.result, saved.single().second.result)
        assertEquals(1, app.repository.match(over.matchId)!!.status)
    }

    @Test
    fun handEnteredDiceAreTheDicePlayed() = runTest(timeout = 60.seconds) {
        val vm = game { it.copy(manualDice = true) }
        // The user's 5 beats the computer's 3, so the user opens and plays 5-3.
        vm.openWith(MatchRules(length = 3), 5, 3)
        val g = vm.until { it.match?.game?.phase == Phase.MOVING }.match!!.game
        assertEquals(Dice(5, 3), g.dice)
        assertEquals(0, g.turn)
    }

    @Test
    fun aHintListsPlaysBestFirst() = runTest(timeout = 60.seconds) {
        val vm = game { it.copy(manualDice = true) }
        // 6-1 goes to the user, who moves first; the later tests reuse this opening.
        vm.openWith(MatchRules(length = 3), 6, 1)
        vm.until { it.movable.isNotEmpty() && !it.busy }
        vm.hint()
        val st = vm.until { it.hint != null }
        val equities = st.hint!!.candidates.map { it.equity }
        // The hint has more than one candidate, and the state records that a hint was used.
        assertTrue(equities.size > 1 && st.hinted)
        assertEquals(equities.sortedDescending(), equities)
    }

    @Test
    fun aResignationEndsTheGameWithItsPoints() = runTest(timeout = 60.seconds) {
        val vm = game { it.copy(manualDice = true) }
        vm.openWith(MatchRules(length = 5), 6, 1)
        vm.until { it.movable.isNotEmpty() && !it.busy }
        // A backgammon is worth 3 points with the cube at 1, so the computer, player 1, leads 0 to
        // 3 in the 5-point match.
        vm.resign(WinType.BACKGAMMON)
        val over = vm.until { it.gameOver != null }.gameOver!!
        assertEquals(1, over.result.winner)
        assertEquals(3, over.result.points)
        assertEquals(listOf(0, 3), over.score)
    }

    @Test
    fun anIllegalDragIsRefused() = runTest(timeout = 60.seconds) {
        val vm = game { it.copy(manualDice = true) }
        vm.openWith(MatchRules(length = 3), 6, 1)
        vm.until { it.movable.isNotEmpty() && !it.busy }
        val before = vm.state.value
        // Three pips with a 6-1 is no move; the board and the steps stay as they were.
        vm.drag(12, 9)
        assertEquals(before, vm.state.value)
        // 12 to 6 is six pips, a legal half of the 6-1, and it is recorded as one step.
        vm.drag(12, 6)
        assertEquals(1, vm.state.value.steps.size)
    }

    @Test
    fun aFinishedGamesDecisionsAreAnalysedInTheBackground() = runTest(timeout = 60.seconds) {
        val vm = game { it.copy(manualDice = true, analyzeDuringPlay = false) }
        vm.openWith(MatchRules(length = 5), 6, 1)
        val st = vm.until { it.movable.isNotEmpty() && !it.busy }
        // Indices 12→6 and 7→6 are 13/7 and 8/7 in the user's point numbers.
        vm.drag(12, 6)
        vm.drag(7, 6)
        vm.confirmMove()
        // Analysis waits for the end of the game, so the user's move is recorded for later.
        val played = vm.until { s -> s.match?.game?.decisions?.any { it.player == 0 } == true }.match!!
        // With analyzeDuringPlay off, the user's decision is saved marked pending.
        assertTrue(played.game.decisions.first { it.player == 0 }.pending)
        // The computer's dice are entered by hand too; then the user resigns before rolling.
        vm.until { it.diceRequest != null }
        vm.answerDice(3 to 2)
        vm.until { it.match?.game?.turn == 0 && it.match.game.phase == Phase.PRE_ROLL && !it.busy }
        vm.resign(WinType.BACKGAMMON)
        val over = vm.until { it.gameOver != null }.gameOver!!
        // The analysis runs on the engine's threads; its result is looked for in real time.
        var game = app.repository.savedGame(over.matchId, over.gameNumber)!!.second
        // Polls with a real 50 ms delay on Dispatchers.Default, because delay on the test
        // dispatcher would only advance virtual time.
        while (game.decisions.any { it.pending }) {
            withContext(Dispatchers.Default) { delay(50) }
            game = app.repository.savedGame(over.matchId, over.gameNumber)!!.second
        }
        val mine = game.decisions.first { it.player == 0 && it.kind == DecisionKind.CHECKER }
        assertTrue(mine.checker != null, "$mine")
        // analysisLeft falls back to 0 once this game's analysis is done.
        vm.until { it.analysisLeft == 0 }
        assertEquals(st.match!!.id, over.matchId)
    }

    @Test
    fun aMatchImportedWhileTheProgramRunsIsAnalysedAtOnce() = runTest(timeout = 60.seconds) {
        val vm = game()
        // Waits for earlier queued analysis to clear, so this import's work is the only work
        // counted.
        vm.until { it.analysisLeft == 0 }
        val mat = """
             3 point match

             Game 1
             Alice : 0                  Bob : 0
              1) 31: 8/5 6/5             52: 13/8 13/11
              2)  Doubles => 2            Drops
                  Wins 1 point
        """.trimIndent()
        // The library window hands the imported games to queueAnalysis.
        val file = MatchFileRead.read("late.mat", mat.toByteArray()).getOrThrow()
        // Set by importFile's callback, which also hands the stored game keys to queueAnalysis.
        var id = 0L
        importFile({ id = it.single().matchId; vm.queueAnalysis(it) }, app, mutableStateOf(Settings()), file, 0, false)
        var game = app.repository.savedGame(id, 1)!!.second
        while (game.decisions.any { it.pending }) {
            withContext(Dispatchers.Default) { delay(50) }
            game = app.repository.savedGame(id, 1)!!.second
        }
        assertTrue(game.decisions.first { it.kind == DecisionKind.CHECKER }.checker != null)
    }

    @Test
    fun stopEndsTheOpenMatchsAnalysisUntilAnalyzeNow() = runTest(timeout = 60.seconds) {
        val vm = game { it.copy(manualDice = true, analyzeDuringPlay = false) }
        vm.openWith(MatchRules(length = 5), 6, 1)
        vm.until { it.movable.isNotEmpty() && !it.busy }
        vm.drag(12, 6)
        vm.drag(7, 6)
        vm.confirmMove()
        // The confirmed move raises analysisLeft above 0, and the match id is read from that same
        // state.
        val id = vm.until { it.analysisLeft > 0 }.match!!.id
        // The status bar's Stop: the live game's moves are no longer counted or analysed.
        vm.stopAnalysis(id)
        vm.until { it.analysisLeft == 0 }
        // stoppedLive holds the id of the match whose live analysis was stopped.
        assertEquals(id, vm.stoppedLive)
        vm.analyzeMatchNow(id)
        // analyzeMatchNow queues the match again, so the count rises above 0.
        vm.until { it.analysisLeft > 0 }
    }
}
