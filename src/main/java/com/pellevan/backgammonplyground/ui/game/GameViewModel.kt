/*
 * Drives a match through MatchController and publishes everything the game screen shows through
 * one StateFlow of GameUiState. Dice come from a queue of hand-entered values first and fall back
 * to a secure source. On creation the view model mirrors settings into the state, reloads any
 * unfinished match, queues games whose analysis is still pending and then starts background
 * analysis. newMatch stops the CPU turn and any auto-finish, passes an unfinished match to the
 * repository's finishMatch, creates the new match and starts it. After every change of the match,
 * continueFlow decides what comes next: the computer's turn (runCpu, with its steps worked out
 * ahead), the end of the game (handleGameOver), a step of an auto-finish, or the user's turn,
 * whose taps, drags, dice and cube answers go through the controller and end in applyHuman.
 * Played decisions left pending are analysed one at a time in the background, with their progress
 * published to the app's work list. resignText describes a resignation offer, with its point
 * value taken from the cube and rules.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.AnalysisEngine
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Feedback
import com.pellevan.backgammonplyground.core.FirstTry
import com.pellevan.backgammonplyground.core.GameState
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MaxBearOff
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.Phase
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.core.Resignation
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.Summaries
import com.pellevan.backgammonplyground.core.TapPlays
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.AnalysisTiming
import com.pellevan.backgammonplyground.data.CpuArrows
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.MeterMode
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.data.TrainingMode
import com.pellevan.backgammonplyground.engine.BackgroundRun
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.GameRun
import com.pellevan.backgammonplyground.engine.SearchEngine
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.board.ArrowColors
import com.pellevan.backgammonplyground.ui.board.MoveArrow
import com.pellevan.backgammonplyground.ui.board.arrowsFor
import com.pellevan.backgammonplyground.ui.review.deleteMatchEverywhere
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The game screen's state: the match, its dice entry, autoplay and the
 * background analysis of played games.
 */
class GameViewModel(val app: PlyGroundApp) : ViewModel() {
    internal val repo = app.repository
    internal val engineService = app.engine

    private val secureDice = DiceSource.secure()
    /**
     * Hand-entered dice wait here in entry order, and die() takes them from the front.
     */
    private val forcedDice = ArrayDeque<Int>()

    // Hand-entered dice are used first; with manual dice on, a roll waits until both are entered.
    private val queuedDice = object : DiceSource {
        override fun die(): Int = forcedDice.removeFirstOrNull() ?: secureDice.die()
        // With manual dice off a roll is always ready. With it on, one entered die still gives
        // false and two or more give true.
        override fun ready() = !settings.manualDice || forcedDice.size >= 2
    }

    /**
     * Analysis, hints and auto-play use the app's analysis engine; the computer side plays with the
     * engine of the match's kind. The settings follow the app's through
     * [GameViewModelSettingsCollector].
     */
    internal val controller = MatchController(
        engine = app.engine.analysis,
        dice = queuedDice,
        opponents = ::controllerEngine,
    )

    /**
     * Non-null only while a dice dialog waits, so answerDice does nothing at other times.
     */
    private var diceAnswer: CompletableDeferred<Pair<Int, Int>?>? = null

    /**
     * Every change goes through update, so each copy starts from the latest value rather than a
     * stale read.
     */
    internal val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    /**
     * Legal plays for the human's current roll; tap, drag, undo and the dice all check their steps
     * against it. Non-null only while player 0 is moving with dice on the board, and rebuilt on
     * every setMatch.
     */
    private var options: MoveOptions? = null
    /**
     * When non-null, the match advances by itself: no-move notices are skipped and continueFlow
     * runs after doubling or resign offers.
     */
    internal var autoMode: AutoMode? = null
    private var autoJob: Job? = null
    // The match the running auto-step was started for.
    private var autoFor: MatchState? = null
    /**
     * runCpu returns early while this job is active, so only one turn loop runs at a time.
     */
    private var cpuJob: Job? = null
    private var humanAutoJob: Job? = null
    private var humanAutoFor: MatchState? = null
    private var pendingNext: MatchState? = null
    private var noticeJob: Job? = null
    private var meterJob: Job? = null
    /** Computer steps computed ahead of time, and the position they were computed for. */
    private var cpuSteps =
        emptyList<Deferred<Triple<MatchState, MatchState, MatchController.CpuAction>?>>()
    private var cpuStepsFor: MatchState? = null
    /** The finished game handed to handleGameOver, so each end of a game is handled once. */
    private var overHandled: MatchState? = null
    private var arrowsJob: Job? = null
    private var retry: Retry? = null
    private var flashJob: Job? = null
    /**
     * keepRolling survives setMatch only while the match's cube still equals this value.
     */
    private var keepRollingCube: CubeState? = null

    /**
     * A LinkedHashSet keeps the games in the order they were queued and ignores duplicates.
     */
    private val pendingGames = LinkedHashSet<GameKey>()
    private val _analysisProgress = MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())
    val analysisProgress: StateFlow<Map<Long, AnalysisProgress>> = _analysisProgress
    /**
     * Belongs to the current match and is cleared whenever a new match starts.
     */
    private val analyzedNow = HashMap<Pair<Int, Int>, DecisionRecord>()
    private var analysisJob: Job? = null
    private var analysisMillis = 0.0
    /** Id of the open match whose analysis was stopped. */
    internal var stoppedLive: Long? = null
    private var analysisTimed = 0
    private val workTotals = HashMap<Long, Int>()

    /** The settings held in the UI state. */
    internal val settings: Settings get() = _state.value.settings

    init {
        // Follow settings changes, keeping the controller's analysis settings in step.
        viewModelScope.launch { app.settings.settings.collect(GameViewModelSettingsCollector(this@GameViewModel)) }
        // A match in play gives the engine its in-game thread count and GPU hand-over.
        viewModelScope.launch {
            state.collect { s -> engineService.inGame = s.match?.game?.phase.let { it != null && it != Phase.OVER } }
        }
        // Pick up the in-progress match, if any.
        viewModelScope.launch {
            val current = repo.loadCurrent()
            // inStats falls back to true when there is no current match or the repository has no
            // record for its id.
            val inStats = current?.let { repo.match(it.id)?.inStats } ?: true
            _state.update { it.copy(loading = false, inStats = inStats) }
            if (current != null) resume(current)
            // Queue any analysis still pending from earlier sessions.
            enqueue(repo.gamesWithPending())
            // Starts only after the pending games from earlier sessions have been queued.
            startBackgroundAnalysis()
        }
    }

    /** New match; an unfinished current match is finished first. */
    fun newMatch(
        rules: MatchRules, level: CpuLevel, mistakes: MistakeRate?, engine: EngineKind,
    ) {
        // Cancelled before the launch, so neither a CPU turn nor an auto-finish keeps running
        // while the match is replaced.
        cpuJob?.cancel()
        stopAutoFinish()
        viewModelScope.launch {
            // Only an unfinished match is passed to finishMatch. A match that is already over is
            // left as it is.
            _state.value.match?.let { if (!it.isOver) repo.finishMatch(it, true) }
            // The mistake rate is kept only for the MISTAKES level. For any other level it is
            // stored as null, even when one was passed.
            val safety = if (level == CpuLevel.MISTAKES) mistakes else null
            val m = MatchState(
                id = repo.createMatch(rules, level, safety, engine),
                rules = rules,
                cpuLevel = level,
                mistakes = safety,
                engine = engine,
            )
            pendingNext     = null
            analyzedNow.clear()
            // The whole UI state is replaced and only the settings carry over, so no field from
            // the old match survives into the new one.
            _state.update { GameUiState(loading = false, settings = it.settings) }
            startGame(m)
        }
    }

    /**
     * The class is immutable. dismissFeedback drops it by setting retry to null.
     */
    private data class Retry(
        val base: MatchState,
        val first: FirstTry,
        val retries: Int = 0,
        val tried: List<Move> = emptyList(),
        val marked: Boolean = false,
    )

    private class PendingDecision(
        val matchId: Long,
        val gameNumber: Int,
        val index: Int,
        val decision: DecisionRecord,
        val matchLength: Int,
        val jacoby: Boolean,
        val opponentKey: String,
        val saved: Boolean,
        val blundersBoth: Boolean = false,
    )

    fun toggleInStats() {
        // With no match loaded nothing changes. The UI flips at once and saving happens
        // afterwards.
        val m = _state.value.match ?: return
        val newValue = !_state.value.inStats
        _state.update {
            it.copy(inStats = newValue)
        }
        viewModelScope.launch { repo.setInStats(m.id, newValue) }
    }

    fun abandonMatch() {
        // Runs before the match check, so the CPU job and auto-finish stop even when no match is
        // loaded.
        cpuJob?.cancel(); stopAutoFinish()
        val m = _state.value.match ?: return
        viewModelScope.launch {
            // A money session ends this way and is recorded as finished; a match is recorded as
            // abandoned.
            repo.finishMatch(m, abandoned = !m.rules.isMoney)
            repo.clearCurrent()
            pendingNext = null
            _state.update {
                // Starts from a fresh state and carries over only the settings.
                GameUiState(loading = false, settings = it.settings)
            }
        }
    }


    /** Ask the user for a dice pair (they each roll their own dice and enter
     *  them) and queue it as the next dice. Returns false if cancelled, true
     *  otherwise. If manual dice are not required, returns true immediately
     *  without dialog. */
    internal suspend fun enterDice(opening: Boolean, player: Int): Boolean {
        // No dialog when two dice are already queued; for example, forcedDice holding 3 and 5
        // returns true at once.
        if (!settings.manualDice || forcedDice.size >= 2) return true
        val ans = CompletableDeferred<Pair<Int, Int>?>()
        diceAnswer = ans
        _state.update {
            it.copy(diceRequest = DiceRequest(opening, player))
        }
        // The finally block clears the request even if the coroutine is cancelled, so the dialog
        // never stays open.
        val pick = try { ans.await() } finally {
            diceAnswer = null
            _state.update {
                it.copy(diceRequest = null)
            }
        }
        if (pick == null) return false
        forcedDice.clear()
        forcedDice.addAll(listOf(pick.first, pick.second))
        // If manual-dice stats are off and the match is currently in stats, drop
        // it from stats.
        val m = _state.value.match
        if (m != null && !settings.manualDiceStats && _state.value.inStats) {
            _state.update { it.copy(inStats = false) }
            repo.setInStats(m.id, false)
        }
        return true
    }

    /** Resolve a pending dice dialog; null = cancelled. */
    fun answerDice(dice: Pair<Int, Int>?) { diceAnswer?.complete(dice) }

    private suspend fun startGame(m: MatchState) {
        // Emptying the queue first keeps the size check in enterDice from skipping the opening
        // dialog.
        forcedDice.clear()
        enterDice(opening = true, player = 0)
        val res = engine { controller.openingRoll(m) }
        val g = res.game
        val opening = g.rolls.last().dice
        val who = if (g.turn == 0) "You start" else "Computer starts"
        // The message shows d1 as the user's die and d2 as the computer's.
        setMatch(res, "Opening roll: you ${opening.d1}, computer ${opening.d2}. $who.")
        continueFlow()
    }

    private fun resume(m: MatchState) {
        setMatch(m, null)
        if (m.game.phase == Phase.PRE_ROLL) {
            // setMatch only keeps an existing cpuLastDice, so on resume the value is refilled from
            // the match itself.
            _state.update { it.copy(cpuLastDice = m.game.opponentLastRoll(0)) }
        }
        // Game-over and opening handling suspend, so they run in coroutines. Every other phase
        // continues synchronously.
        if (m.game.phase == Phase.OVER) viewModelScope.launch { handleGameOver(m) }
        else if (m.game.phase == Phase.OPENING) viewModelScope.launch { startGame(m) }
        else continueFlow()
    }

    /**
     * Decides what comes next once the match has changed: the end of the game, the computer's
     * turn, the next step of an auto-finish, the user's forced or automatic move, a queued
     * resignation, or a roll that needs no decision (the roll held after a no-double, keep
     * rolling, or no cube to turn with auto-roll on). Anything else waits for the user.
     */
    private fun continueFlow() {
        val st = _state.value
        val m = st.match ?: return
        val g = m.game
        // A verdict that holds play (try-again, or pause on a mistake) waits for the user.
        if (st.feedback != null && autoMode == null && (retry != null || settings.pauseOnMistake)) return
        if (g.phase == Phase.OVER) {
            // Each finished game is saved and summed up once.
            if (overHandled === m) return
            overHandled = m
            stopAutoFinish()
            viewModelScope.launch { handleGameOver(m) }
            return
        }
        // The computer rolls, doubles, moves or offers to resign; its offer waits for an answer.
        if (g.turn == 1 && (g.phase == Phase.PRE_ROLL || g.phase == Phase.MOVING) && g.resignOffer == null) {
            thinkAhead(m)
            runCpu()
            return
        }
        autoMode?.let { autoStep(m, it); return }
        if (g.turn == 0 && g.phase == Phase.MOVING) {
            playIfNoChoice(m)
            return
        }
        if (g.turn != 0 || g.phase != Phase.PRE_ROLL) return
        st.queuedResign?.let { type ->
            _state.update { it.copy(queuedResign = null) }
            resign(type)
            return
        }
        if ((rollHeld(m) && st.feedback == null) || st.keepRolling ||
            (settings.autoRoll && !g.mayDouble(m.rules, m.score))
        ) roll()
    }

    /** Runs an engine call in the GameRun context, showing the waiting state meanwhile. */
    internal suspend fun <T> engine(waitingText: String? = null, block: () -> T): T {
        _state.update { it.copy(busy = true, busyText = waitingText) }
        return try {
            withContext(GameRun()) { engineService.run(waiting = Waiting.PLAY) { block() } }
        } catch (e: Throwable) {
            // Cancellation is rethrown without being logged.
            if (e !is CancellationException) AppLog.error("Engine call failed (${waitingText ?: "no text"})", e)
            throw e
        } finally {
            // Runs on success, failure and cancellation alike, so the waiting flag is cleared
            // after every call.
            _state.update { it.copy(busy = false, busyText = null) }
        }
    }

    /**
     * The message defaults to the current one, so the score line is logged only when the message
     * changes.
     */
    private fun setMatch(m: MatchState, message: String? = _state.value.message, keepCpuMarkers: Boolean = true) {
        val g = m.game
        if (message != null && message != _state.value.message) {
            AppLog.i("score ${m.score[0]}-${m.score[1]} cube ${g.cube.value} ${g.phase}: $message")
        }
        // For example, MOVING on turn 0 with dice 6-3 gives MoveOptions(board, 0, 6, 3). In any
        // other phase, options is null, so movable and diceDim come out empty.
        options = if (g.phase == Phase.MOVING && g.turn == 0 && g.dice != null)
            MoveOptions(g.board, 0, g.dice.d1, g.dice.d2) else null
        val opts = options
        _state.update { s ->
            s.copy(
                match = m,
                board = g.board,
                steps = emptyList(),
                moveComplete = false,
                movable = opts?.movableFrom(emptyList()) ?: emptySet(),
                diceOrder = g.dice?.highFirst ?: emptyList(),
                diceDim = if (opts != null && g.dice != null) diceDim(opts, emptyList(), g.dice.highFirst, false) else emptyList(),
                cpuLastDice = if (g.turn == 0 && g.phase == Phase.PRE_ROLL) s.cpuLastDice else null,
                noLegalMove = opts != null && !opts.canMove,
                cubeHint = null,
                hinted = if (g.phase == Phase.MOVING || g.phase == Phase.PRE_ROLL) s.hinted else false,
                hint = null,
                message = if (opts != null && !opts.canMove) "You rolled ${g.dice}: no legal move." else message,
                lastCpuSteps = if (keepCpuMarkers) s.lastCpuSteps else emptyList(),
                keepRolling = s.keepRolling && keepRollingCube == g.cube,
            )
        }
        // Saving runs in the background and does not delay the state update.
        viewModelScope.launch { repo.saveCurrent(withAnalyzed(m)) }
        if (settings.meter != MeterMode.OFF) updateMeter(m)
    }

    internal fun updateMeter(m: MatchState) {
        // Cancelling the previous job keeps an older, slower computation from overwriting newer
        // probabilities.
        meterJob?.cancel()
        // Once the game is over, no new job starts and meter keeps its last value.
        if (m.game.phase == Phase.OVER) return
        meterJob = viewModelScope.launch {
            val p = withContext(GameRun()) { updateMeterProbs(m) }
            _state.update { it.copy(meter = p) }
        }
    }

    /**
     * The precomputed step for this position, or null to compute it normally.
     * A failed step is logged (unless cancelled) and the precomputed steps are dropped.
     */
    private suspend fun aheadStep(m: MatchState): Pair<MatchState, MatchController.CpuAction>? {
        // The list is kept in a local so a failure clears cpuSteps only if it was not replaced
        // while awaiting.
        val jobs = cpuSteps
        // Each triple is (before, after, action). If the position matches a step's before, that
        // step is used; if it matches the after, the next step is checked. For steps A→B and B→C
        // called with B, the first step passes on its after, and the second returns C.
        jobs.forEach { job ->
            if (!job.isCompleted) _state.update { it.copy(busy = true, busyText = "Computer is thinking…") }
            val step = try {
                job.await()
            } catch (e: Exception) {
                if (e !is CancellationException) AppLog.error("Computer's steps ahead failed", e)
                if (cpuSteps === jobs) {
                    cpuSteps = emptyList()
                    cpuStepsFor = null
                }
                null
            } finally {
                // Busy is cleared even on failure or cancellation.
                _state.update { it.copy(busy = false, busyText = null) }
            }
            // A failed step yields null, so the caller computes the step normally.
            val (before, after, action) = step ?: return null
            if (m == before) return after to action
            if (m != after) return null
        }
        return null
    }

    /**
     * Starts the computer's coming steps on the engine while its turn is shown: the step from
     * [next], and after a roll the move (CpuAheadFirstCpuStep.kt, CpuAheadSecond.kt). aheadStep
     * takes them up; steps worked out for another position are dropped.
     */
    private fun thinkAhead(next: MatchState) {
        if (cpuStepsFor === next) return
        cpuSteps.forEach { it.cancel() }
        cpuSteps = emptyList()
        cpuStepsFor = null
        // Only the computer's turn before its roll is worked out ahead, and only with dice ready.
        if (next.game.turn != 1 || next.game.phase != Phase.PRE_ROLL || next.game.resignOffer != null ||
            !queuedDice.ready()
        ) return
        val first = viewModelScope.async(GameRun()) { cpuAheadFirstCpuStep(next) }
        val second = viewModelScope.async { cpuAheadSecond(first) }
        cpuSteps = listOf(first, second)
        cpuStepsFor = next
    }

    /** Run the computer's turn while it is to move. */
    private fun runCpu() {
        if (cpuJob?.isActive == true) return
        cpuJob = viewModelScope.launch {
            delay(250)
            var m = _state.value.match ?: return@launch
            // The loop goes on while side 1 is to roll or move.
            while (m.game.turn == 1 && m.game.phase in setOf(Phase.PRE_ROLL, Phase.MOVING)) {
                // The position is held in a val so the lambda and the notation use the board
                // before the step.
                val fromM = m
                val (next, action) = aheadStep(fromM) ?: engine("Computer is thinking…") { controller.cpuStep(fromM) }
                when (action) {
                    is MatchController.CpuAction.Moved -> {
                        // Start working on the following steps before the move is animated.
                        thinkAhead(next)
                        animateCpuMove(fromM.game.board, action.move)
                        val text = if (action.move.isEmpty()) "Computer cannot move."
                        else "Computer plays ${MoveNotation.format(fromM.game.board, 1, action.move)}."
                        if (action.move.isEmpty() && autoMode == null)
                            showNotice(BoardNotice(BoardNotice.Kind.NO_MOVE, "Computer can't move", "Rolled ${fromM.game.dice}"))
                        setMatch(next, text)
                        _state.update { it.copy(cpuLastDice = fromM.game.dice) }
                        m = next
                    }
                    is MatchController.CpuAction.Rolled -> {
                        setMatch(next, "Computer rolls ${next.game.dice}.", false)
                        // The pause is at least 150 + 250 = 400 ms, or stepMillis + 250 if larger;
                        // for example, 300 gives 550 ms.
                        delay(max(settings.animation.stepMillis, 150L) + 250)
                        m = next
                    }
                    is MatchController.CpuAction.NeedsDice -> {
                        enterDice(false, 1)
                        val rolled = engine { controller.cpuRoll(next) }
                        setMatch(rolled, "Computer rolls ${rolled.game.dice}.", false)
                        delay(max(settings.animation.stepMillis, 150L) + 250)
                        m = rolled
                    }
                    is MatchController.CpuAction.Doubled -> {
                        setMatch(next, "Computer doubles to ${fromM.game.cube.value * 2}.")
                        // In auto mode the match goes on by itself.
                        if (autoMode != null) continueFlow()
                        // Leaving here skips the final continueFlow, so outside auto mode the
                        // player must answer the offer.
                        return@launch
                    }
                    is MatchController.CpuAction.OffersResign -> {
                        setMatch(next, "Computer offers to resign ${resignText(action.type, next)}.")
                        if (autoMode != null) continueFlow()
                        return@launch
                    }
                }
            }
            // This is reached once the turn passes or the phase leaves PRE_ROLL and MOVING.
            continueFlow()
        }
    }

    /**
     * Animates the computer's move one step at a time on the board, then publishes its steps and the
     * points it hit as [GameUiState.lastCpuSteps] and [GameUiState.lastCpuHits] (no steps at
     * [CpuArrows.OFF]).
     */
    private suspend fun animateCpuMove(start: Board, move: Move) {
        val stepMs = settings.animation.stepMillis
        val replay = settings.cpuArrows
        // Cancels a pending arrow clear from an earlier move before this move's arrows are
        // published.
        arrowsJob?.cancel()
        var live = start
        val past = ArrayList<Step>()
        val hits = LinkedHashSet<Int>()
        for (step in move.steps) {
            // The hit is tested on the board before the step is applied, so a point is recorded
            // once however many steps land on it.
            if (live.isHit(1, step)) hits.add(step.to)
            live = live.applyStep(1, step)
            past.add(step)
            // With stepMs at 0, no board and no delay is published per step. Only the final update
            // below runs, and it does not set board.
            if (stepMs > 0) {
                _state.update {
                    it.copy(
                        board = live,
                        lastCpuSteps = if (replay == CpuArrows.OFF) emptyList() else past.toList(),
                        lastCpuHits = hits.toSet(),
                    )
                }
                delay(stepMs)
            }
        }
        _state.update {
            it.copy(
                lastCpuSteps = if (replay == CpuArrows.OFF) emptyList() else move.steps,
                lastCpuHits = hits.toSet(),
            )
        }
        // For example, a two-step move under ONE_SECOND shows its arrows and has them cleared 1000
        // ms later. An empty move starts no timer.
        if (replay == CpuArrows.ONE_SECOND && move.steps.isNotEmpty()) {
            arrowsJob = viewModelScope.launch {
                delay(1_000)
                _state.update {
                    // Clears only while this move's steps are still shown, so a newer move's
                    // arrows survive.
                    if (it.lastCpuSteps == move.steps) {
                        it.copy(
                            lastCpuSteps = emptyList(),
                        )
                    } else it
                }
            }
        }
    }

    /**
     * Plays automatically when there is no choice to make or the settings ask for it: max bear-off,
     * no legal move, a forced move, or an automatic bear-off.
     */
    private fun playIfNoChoice(m: MatchState) {
        val opts = options ?: return
        // Max bear-off is tested before the forced and bear-off settings and takes precedence over
        // both.
        if (opts.canMove && _state.value.maxBearOff && MaxBearOff.applies(m.game.board, 0)) {
            maxBearOff(m)
            return
        }
        val forcedAuto = opts.canMove && opts.isForced && settings.autoForced
        // Requires !forcedAuto, so a forced move under autoForced goes to playChoice rather than
        // bearOff.
        val bearOffAuto = opts.canMove && !forcedAuto && settings.autoBearOff
            && m.game.board.isRace() && m.game.board.allHome(0)
        // The else branch covers both no legal move (canMove false, forcedAuto false) and a forced
        // move under autoForced (forcedAuto true).
        when {
            opts.canMove && !forcedAuto && !bearOffAuto -> return
            bearOffAuto -> bearOff(m)
            else -> {
                if (humanAutoJob?.isActive == true && humanAutoFor === m) return
                humanAutoFor = m
                humanAutoJob = viewModelScope.launch {
                    playChoice(opts, 0, forcedAuto, m)
                }
            }
        }
    }

    /**
     * Plays the [index]th distinct legal move for the user when there is nothing to choose: the
     * forced move when [forced] (shown and animated), otherwise the empty move of a roll that
     * cannot be played.
     */
    private suspend fun playChoice(opts: MoveOptions, index: Int, forced: Boolean, m: MatchState) {
        // The same short wait as the automatic bear-offs, so whatever the user does first wins.
        delay(300)
        if (_state.value.match !== m || _state.value.busy || _state.value.steps.isNotEmpty()) return
        val move = opts.distinctMoves[index]
        if (forced) {
            showNotice(BoardNotice(BoardNotice.Kind.FORCED, "Forced move", MoveNotation.format(m.game.board, 0, move)))
            animateHumanMove(m.game.board, move)
        } else {
            showNotice(BoardNotice(BoardNotice.Kind.NO_MOVE, "You can't move", "Rolled ${m.game.dice}"))
        }
        applyHuman(engine { controller.humanMove(m, move, false, true) }, null, m)
    }

    /**
     * Bears off with the engine's preferred move.
     */
    private fun bearOff(m: MatchState) {
        // Same guard as in playIfNoChoice: one live automatic move per match state.
        if (humanAutoJob?.isActive == true && humanAutoFor === m) return
        humanAutoFor = m
        // Stop when the match moved on or the user is busy with the board.
        val blocked = { st: GameUiState ->
            st.match !== m || st.busy || st.feedback != null || st.steps.isNotEmpty() || autoMode != null
        }
        humanAutoJob = viewModelScope.launch {
            // Waits 300 ms and then rechecks, so anything the user does in that window cancels the
            // bear-off.
            delay(300)
            if (blocked(_state.value)) return@launch
            val move = engine("Bearing off…") { controller.hintMoves(m) }
                .candidates.firstOrNull()?.move ?: return@launch
            // Checked again because the match or the board may have changed while the engine
            // worked.
            if (blocked(_state.value)) return@launch
            val notation = MoveNotation.format(m.game.board, 0, move)
            showNotice(
                BoardNotice(BoardNotice.Kind.FORCED, "Bear-off", notation),
            )
            _state.update {
                it.copy(
                    busy = true,
                    message = "Bear-off: $notation.",
                )
            }
            // busy is reset even when the animation fails or is cancelled, and the throwable
            // is then rethrown.
            try {
                animateHumanMove(m.game.board, move)
            } catch (t: Throwable) {
                _state.update {
                    it.copy(busy = false)
                }
                throw t
            }
            _state.update {
                it.copy(
                    busy = false,
                )
            }
            val out = engine { controller.humanMove(m, move, false, true) }
            applyHuman(out, "Bear-off: $notation.", before = m)
        }
    }

    /** Toggles max bear-off and, once it is on during the user's move, plays at once when it applies. */
    fun toggleMaxBearOff() {
        _state.update {
            it.copy(
                maxBearOff = !it.maxBearOff,
            )
        }
        val m = _state.value.match ?: return
        // Plays at once only on the user's turn (turn 0), in the MOVING phase, and before any step
        // has been entered.
        if (_state.value.maxBearOff && m.game.phase == Phase.MOVING && m.game.turn == 0
            && _state.value.steps.isEmpty()
        ) {
            playIfNoChoice(m)
        }
    }

    // Plays the human side's max bear-off move automatically, unless the
    // board is busy or otherwise engaged by the time it would move.
    private fun maxBearOff(m: MatchState) {
        // A repeat call for the same state while its job runs is ignored, so one position gets at
        // most one automatic move.
        if (humanAutoJob?.isActive == true && humanAutoFor === m) return
        humanAutoFor = m
        humanAutoJob = viewModelScope.launch {
            delay(300L)
            // Checked again after the engine search, because the delay or search gives the user
            // time to change the state.
            fun blocked(st: GameUiState): Boolean =
                st.match !== m || st.busy || st.feedback != null ||
                    st.steps.isNotEmpty() || autoMode != null || !st.maxBearOff
            if (blocked(_state.value)) return@launch
            val d = m.game.dice ?: return@launch
            val plays = MaxBearOff.plays(m.game.board, 0, d.d1, d.d2)
            // A single legal play is used directly; otherwise the engine chooses among them at
            // depth 1, and null abandons the move.
            val move = plays.singleOrNull()
                ?: engine("Bearing off\u2026") { controller.bestAmong(m, plays, Depth(1).code) }
                ?: return@launch
            if (blocked(_state.value)) return@launch
            val notation = MoveNotation.format(m.game.board, 0, move)
            showNotice(BoardNotice(BoardNotice.Kind.FORCED, "Max Bearoff", notation))
            _state.update { it.copy(busy = true, message = "Max Bearoff: $notation.") }
            try {
                animateHumanMove(m.game.board, move)
            } finally {
                _state.update { it.copy(busy = false) }
            }
            applyHuman(
                engine("Analyzing your move\u2026") { controller.humanMove(m, move, false) },
                "Max Bearoff: $notation.",
                before = m,
            )
        }
    }

    private fun showNotice(n: BoardNotice, millis: Long = NOTICE_MILLIS) {
        noticeJob?.cancel()
        _state.update { it.copy(notice = n) }
        noticeJob = viewModelScope.launch {
            delay(millis)
            // Clears only its own notice, so an older timer cannot erase a newer notice.
            _state.update { if (it.notice === n) it.copy(notice = null) else it }
        }
    }

    /** Saves the finished game, queues or drops its pending analysis and publishes the game-over state. */
    private suspend fun handleGameOver(played: MatchState) {
        retry = null
        val m = withAnalyzed(played)
        // Forget the live analyses of the game just finished
        analyzedNow.keys.removeAll { it.first == m.gameNumber }
        val summary = Summaries.of(m.game, m.rules.length)
        // Each human decision's scoredError is multiplied by this length-based factor before its
        // severity is graded. A missing scoredError counts as 0.
        val factor = XgRules.errorFactor(m.rules.length)
        // Human, non-automatic decisions scored as an error or worse
        val mistakes = m.game.decisions.count { d ->
            d.player == 0 && !d.auto &&
                XgRules.severity((d.scoredError ?: 0f) * factor).atLeast(Severity.ERROR)
        }
        repo.saveFinishedGame(m, summary)
        // Runs after saveFinishedGame. Pending analysis for the stopped match is discarded and
        // only logged. Any other game with pending decisions is queued instead.
        if (m.id == stoppedLive && m.game.decisions.any { it.pending }) {
            val dropped = repo.dropPending(m.id)
            AppLog.i(
                "Background analysis: game ${m.gameNumber} of the stopped match saved with " +
                    "$dropped decisions unanalyzed"
            )
        } else if (m.game.decisions.any { it.pending }) {
            // Adding the same game key again leaves one entry, and queued games keep the order
            // they were added in.
            pendingGames.add(GameKey(m.id, m.gameNumber))
            startBackgroundAnalysis()
        }

        val next = m.finishGame()
        // A finished match is closed and the current slot cleared. Otherwise the next game's state
        // becomes the saved current match.
        if (next.isOver) {
            repo.finishMatch(next)
            repo.clearCurrent()
        } else {
            repo.saveCurrent(next)
        }
        pendingNext = next

        // Mid-match, with summaries off, no GameOverInfo is published. The flow goes straight to
        // nextGame.
        if (!next.isOver && !settings.gameSummary) {
            _state.update { it.copy(hint = null) }
            nextGame()
            return
        }

        val afterGame = settings.trainingMode == TrainingMode.AFTER_GAME && next.isOver
        // In after-game training at match end, the count covers the whole match from the
        // repository. Otherwise it is this game's count.
        val (matchMistakes, firstMistake) = if (afterGame) repo.humanMistakes(m.id) else 0 to null
        // If matchReport throws, the report is null and the game-over screen is still shown.
        val report = runCatching { repo.matchReport(m.id) }.getOrNull()

        // Mid-match only this game counts; a finished match lists every game with marked decisions
        val markedGames = if (!next.isOver) {
            // For example, game 3 with 2 marked decisions gives [(3, 2)]. With none marked the
            // list is empty, so the total is 0 and the first marked game falls back to
            // m.gameNumber.
            listOf(m.gameNumber to m.game.marked.size).filter { it.second > 0 }
        } else {
            repo.games(m.id)
                .filter { it.second.marked.isNotEmpty() }
                .map { it.first.number to it.second.marked.size }
        }

        _state.update {
            it.copy(
                gameOver = GameOverInfo(
                    m.game.result!!,
                    summary.performance[0],
                    summary.performance[1],
                    next.score,
                    next.isOver,
                    next.winner,
                    m.rules.isMoney,
                    m.id,
                    m.gameNumber,
                    m.rules.length,
                    report,
                    if (afterGame) matchMistakes else mistakes,
                    afterGame,
                    firstMistake ?: m.gameNumber,
                    settings.quietPlay && settings.analysisTiming == AnalysisTiming.NONE,
                    markedGames.sumOf { g -> g.second },
                    markedGames.firstOrNull()?.first ?: m.gameNumber
                ),
                hint = null
            )
        }
        updateAnalysisLeft()
    }

    /**
     * Opens a match from the library on the game screen. Only the unfinished match can be played
     * on: when it is the one loaded, the live position shows again; otherwise the repository's
     * current match is resumed when it has this id.
     */
    fun openMatch(id: Long) {
        if (_state.value.match?.id == id) {
            backToGame()
            return
        }
        viewModelScope.launch {
            val current = repo.loadCurrent()?.takeIf { it.id == id } ?: return@launch
            resume(current)
        }
    }

    /** Begins the finished game's successor. */
    fun nextGame() {
        val next = pendingNext ?: return
        pendingNext = null
        // Clear the per-game UI state left over from the finished game.
        _state.update {
            it.copy(preview = null, previewArrows = emptyList(), marking = false, gameOver = null)
        }
        // The finished game ended the match, so no further game is started.
        if (next.isOver) {
            // The match is over: start from a fresh state that keeps only the settings.
            _state.update { GameUiState(loading = false, settings = it.settings) }
            return
        }
        viewModelScope.launch {
            startGame(next)
        }
    }

    fun setGameSummary(on: Boolean) {
        viewModelScope.launch { app.settings.update { it.copy(gameSummary = on) } }
    }

    /** Ends the session with the pending next match, or else the current one. */
    fun endSession() {
        // With no queued match, the session ends from the match on screen. With neither, nothing
        // happens.
        val next = pendingNext ?: _state.value.match ?: return
        pendingNext = null
        viewModelScope.launch { endSessionJob(next) }
    }


    private fun saveBlunder(next: MatchState, fb: Feedback?) {
        // Feedback below ERROR severity, or below the configured weighted-error minimum, is never
        // saved.
        if (fb == null || !fb.severity.atLeast(Severity.ERROR)) return
        if (fb.weightedError < settings.newErrorsMin) return
        // Only a decision found in the recorded game is saved.
        val idx = next.game.indexOfRecorded(fb.decision)
        AppLog.i("New error: ${fb.decision.kind}, ${"%.3f".format(Locale.US, fb.weightedError)}, game ${next.gameNumber} decision $idx")
        // An index of -1 means the decision is not in the recorded game. It is still logged but
        // not saved.
        if (idx >= 0) {
            viewModelScope.launch { repo.saveIfBlunder(next, idx, Severity.ERROR, settings.newErrorsMin) }
        }
    }

    /** Whether this feedback should be shown, per the training mode and the minimum severity. */
    private fun shouldShow(fb: Feedback?): Boolean {
        // After-game training shows no feedback during play.
        if (settings.trainingMode == TrainingMode.AFTER_GAME) return false
        val min = settings.feedback.minSeverity ?: return false
        return fb != null && fb.severity.atLeast(min)
    }

    /** Applies a completed human move and runs the post-move flow. */
    internal fun applyHuman(result: Pair<MatchState, Feedback?>, message: String?, before: MatchState) {
        var newState = result.first
        val fb = result.second
        // The comparison is by identity. A retry counts only if this move began from exactly the
        // state it was recorded against. Otherwise the move is treated as a first attempt.
        var att = retry?.takeIf { it.base === before }
        // The mark goes to the first human, non-auto decision this move added.
        val markAt = (before.game.decisions.size until newState.game.decisions.size)
            .firstOrNull { newState.game.decisions[it].let { d -> d.player == 0 && !d.auto } }
            ?.takeIf { _state.value.marking || att?.marked == true }
        if (markAt != null) {
            newState = newState.copy(game = newState.game.copy(marked = newState.game.marked + markAt))
        }
        if (att != null) {
            // The retry's decision record carries the first attempt and the moves tried since.
            val at = before.game.decisions.size
            val last = newState.game.decisions.getOrNull(at)
            if (last != null && last.player == 0) {
                val u = last.move
                val decisions = newState.game.decisions.toMutableList()
                decisions[at] = last.copy(
                    firstTry = att.first.copy(retries = att.retries, tried = att.tried),
                )
                newState = newState.copy(game = newState.game.copy(decisions = decisions))
                // The move just played is added to the tried list, so a further retry carries it
                // forward.
                if (u != null) att = att.copy(tried = att.tried + u)
            }
        } else if (markAt == null) {
            // Only a first attempt that was not marked is saved as a blunder.
            saveBlunder(newState, fb)
        }
        if (markAt != null) {
            // Persist the marked decision right away.
            viewModelScope.launch { repo.saveMarked(newState, markAt) }
            // Marking ends with this move.
            _state.update { it.copy(marking = false) }
        }
        val show = shouldShow(fb)
        // Try-again applies only to shown feedback outside auto mode.
        val tryAgain = show && settings.trainingMode == TrainingMode.TRY_AGAIN && autoMode == null
        // An ongoing attempt is kept. Otherwise a new one is built from this feedback. The !!
        // holds because tryAgain requires shown feedback, and shown feedback is never null.
        retry = if (!tryAgain) null else att ?: fb!!.decision.let { d ->
            Retry(before, FirstTry(d.kind, d.move, d.error, d.counted), marked = markAt != null)
        }
        val out = if (att != null && !show) {
            // Missing feedback counts as zero error. So 0.0003 or null gives "Right this time.",
            // and 0.01 gives "Better this time."
            val head = if ((fb?.weightedError ?: 0.0f) < 0.0005f) {
                "Right this time."
            } else {
                "Better this time."
            }
            listOfNotNull(head, message).joinToString(" ")
        } else {
            message
        }
        setMatch(newState, out, keepCpuMarkers = false)
        _state.update {
            it.copy(
                feedback = if (show) fb else null,
                retry = if (tryAgain) RetryUi() else null,
                preview = null,
                previewArrows = emptyList(),
                hinted = false,
            )
        }
        // Analyse any decisions still waiting for their evaluation.
        if (newState.game.decisions.any { it.pending }) startBackgroundAnalysis()
        // Under try-again the player retries instead, so the played-versus-best view is skipped.
        if (show && !tryAgain && settings.pauseOnMistake) {
            showPlayedVsBest(fb!!)
        }
        continueFlow()
    }

    /** Revert to the position before the mistake, clearing the verdict and the preview. */
    fun tryAgain() {
        val r = retry ?: return
        // Returns while an engine call is in flight, so the position is never reset underneath it.
        if (_state.value.busy) return
        // Each retry raises the count, e.g. from 0 to 1 on the first try.
        retry = r.copy(retries = r.retries + 1)
        _state.update {
            it.copy(
                feedback = null,
                retry = null,
                preview = null,
                previewArrows = emptyList(),
                previewCandidate = null
            )
        }
        setMatch(r.base, "Try again.", keepCpuMarkers = false)
        continueFlow()
    }

    /** Drop the retry and show the played move against the best one. */
    fun showAnswer() {
        val fb = _state.value.feedback ?: return
        retry = null
        _state.update { it.copy(retry = RetryUi(true)) }
        showPlayedVsBest(fb)
    }

    /** Preview the played move's arrows, with the best move's arrows too when that setting is on. */
    private fun showPlayedVsBest(fb: Feedback) {
        val analysis = fb.decision.checker ?: return
        // Falls back to the decision's own move when playedIndex does not index a candidate.
        val played = analysis.candidates.getOrNull(analysis.playedIndex)?.move ?: fb.decision.move ?: return
        // The first candidate is taken as the best move.
        val best = analysis.candidates.firstOrNull()?.move ?: return
        val mine = arrowsFor(0, played, ArrowColors.forSeverity(fb.severity))
        if (settings.bestMoveArrows) {
            // With both moves drawn, -1 is passed in place of a single candidate index.
            preview(
                fb.decision.board,
                arrowsFor(0, best, ArrowColors.best) + mine,
                -1
            )
        } else {
            preview(fb.decision.board, mine, analysis.playedIndex)
        }
    }

    fun roll() {
        val m = _state.value.match ?: return
        // Only the human (turn 0) rolls, and only before the roll, when idle, with no dice entry
        // pending.
        if (m.game.phase != Phase.PRE_ROLL || m.game.turn != 0 || _state.value.busy || diceAnswer != null) return
        val hinted = _state.value.hinted
        val held = rollHeld(m)
        // A held roll waits while a verdict is still on screen.
        if (held && _state.value.feedback != null) return
        viewModelScope.launch {
            // Stops when dice entry reports failure.
            if (!enterDice(opening = false, 0)) return@launch
            if (held) {
                // The no-double decision was already made: just roll.
                applyHuman(engine { controller.rollForHuman(m) } to null, null, before = m)
                return@launch
            }
            // Judge the implicit no-double first; show its verdict before rolling when it should be seen.
            val (rolled, door) = engine { controller.humanNoDouble(m, hinted) }
            // If the verdict need not be shown, or play is automatic, judging and rolling happen
            // back to back.
            if (!shouldShow(door) || autoMode != null) {
                applyHuman(engine { controller.rollForHuman(rolled) } to door, null, before = m)
                return@launch
            }
            // Applies the position before the roll together with the verdict, so the verdict is
            // seen before any dice.
            applyHuman(rolled to door, null, before = m)
        }
    }

    /** True when the human has declined to double and the roll is still pending. */
    internal fun rollHeld(m: MatchState) = m.game.phase == Phase.PRE_ROLL &&
        m.game.turn == 0 &&
        m.game.decisions.lastOrNull()?.let { it.player == 0 && it.kind == DecisionKind.NO_DOUBLE } == true

    fun double_() {
        val m = _state.value.match ?: return
        // Doubling needs the rules and score to allow it and must be on the human's turn while
        // idle.
        if (!m.game.mayDouble(m.rules, m.score) || m.game.turn != 0 || _state.value.busy) return
        val hinted = _state.value.hinted
        viewModelScope.launch { doDouble(m, hinted, false) }
    }

    /** Offers the human's double to the computer and applies its answer. */
    internal suspend fun doDouble(m: MatchState, hinted: Boolean, autoPlay: Boolean) {
        val result = engine("Computer is considering your double…") { controller.humanDouble(m, hinted, autoPlay) }
        applyHuman(result, cpuCubeMessage(result.first), m)
    }

    fun respond(take: Boolean, beaver: Boolean = false) {
        val m = _state.value.match ?: return
        // Answers count only while a double is pending and the human is the responder.
        if (m.game.phase == Phase.DOUBLED && m.game.responder == 0 && !_state.value.busy) {
            val hinted = _state.value.hinted
            viewModelScope.launch {
                val result = engine { controller.humanRespond(m, take, hinted, beaver = beaver) }
                applyHuman(result, cpuCubeMessage(result.first), m)
            }
        }
    }

    /** A short note describing the computer's cube action, or null when none occurred. */
    internal fun cpuCubeMessage(next: MatchState): String? {
        val g = next.game
        val last = g.decisions.lastOrNull() ?: return null
        // Only the computer's own cube decisions produce a note. For example, a computer BEAVER
        // while the phase is still BEAVERED yields the raccoon prompt.
        if (last.player != 1) return null
        return when (last.kind) {
            DecisionKind.TAKE -> "Computer takes."
            DecisionKind.PASS -> "Computer passes."
            DecisionKind.BEAVER -> if (g.phase == Phase.BEAVERED)
                "Computer beavers to ${g.offeredCube}. Play on, or raccoon?"
            else
                "Computer beavers: the cube is at ${g.cube.value}."
            DecisionKind.RACCOON -> "Computer raccoons: the cube is at ${g.cube.value}."
            DecisionKind.NO_RACCOON -> "Computer plays on at ${g.cube.value}."
            else -> null
        }
    }


    fun answerBeaver(raccoon: Boolean) {
        val state = _state.value.match ?: return
        // Only the human (turn 0) may answer, only in the BEAVERED phase, and not while the engine
        // is working.
        if (state.game.phase != Phase.BEAVERED || state.game.turn != 0 || _state.value.busy) return
        // Read before launching so the answer uses the hint flag as it was when the player
        // answered.
        val hinted = _state.value.hinted
        viewModelScope.launch {
            val next = engine { controller.humanAnswerBeaver(state, raccoon, hinted) }
            applyHuman(next, null, state)
        }
    }

    fun resign(type: WinType) {
        val st = _state.value
        val state = st.match ?: return
        if (st.canResign) {
            viewModelScope.launch {
                // The engine call returns the next state paired with whether the computer
                // accepted, and shows this message while it decides.
                val (nextState, accepted) = engine("Computer is considering your resignation…") {
                    controller.humanResign(state, type)
                }
                if (accepted) {
                    setMatch(nextState, "Computer accepts your resignation.", false)
                    continueFlow()
                } else {
                    // On a rejection the match is set and saved here rather than through setMatch,
                    // so the rejection message stays on screen.
                    _state.update {
                        it.copy(
                            match = nextState,
                            message = "Computer rejects your resignation of ${resignText(type, nextState)}.",
                        )
                    }
                    repo.saveCurrent(nextState)
                    continueFlow()
                }
            }
            return
        }
        // Otherwise the offer may be queued for the player's next turn.
        if (!st.canQueueResign) return
        _state.update {
            it.copy(
                queuedResign = type,
                message = "You will offer to resign ${resignText(type, state)} at your next turn.",
            )
        }
    }

    /** Withdraw a queued resignation offer. */
    fun cancelQueuedResign() {
        _state.update { it.copy(queuedResign = null, message = "Resignation withdrawn.") }
    }

    fun answerResign(accept: Boolean) {
        val state = _state.value.match ?: return
        // Accepts an answer only to an open offer from the computer (turn 1), and never while
        // busy.
        if (state.game.resignOffer == null || state.game.turn != 1 || _state.value.busy) return
        val next = controller.humanAnswerResign(state, accept)
        setMatch(next, if (accept) "You accept the computer's resignation." else "You reject the computer's resignation.")
        continueFlow()
    }

    fun tap(target: Int) {
        val st = _state.value
        val options = options ?: return
        if (st.busy || st.preview != null) return
        // -1 stands for the tray, which auto-plays a bear-off.
        if (target == OFF_TARGET) { tapTray(); return }
        // A point without own checkers is a make-point tap; 24 stands for the bar.
        if (target != BAR_TARGET && st.board.count(0, target) == 0) { makePoint(target); return }
        val ownChecker = if (target == BAR_TARGET) st.board.bar(0) > 0
                         else st.board.count(0, target) > 0
        if (!ownChecker) return
        // No step is added once the move is complete; otherwise tapStep chooses one from the steps
        // played so far, the target and the current diceOrder.
        val step = if (st.moveComplete) null
                   else options.tapStep(st.steps, target, st.diceOrder)
        // A tap that can't be played flashes the dice instead of changing the board.
        if (step == null) { flashDice(); return }
        applySteps(st.steps + step)
    }

    /** Tapping the tray auto-plays: bear off as much as possible. */
    private fun tapTray() {
        val st = _state.value
        val state = st.match ?: return
        val options = options ?: return
        // Works only while the human is moving and still has steps left to play.
        if (state.game.phase != Phase.MOVING || state.game.turn != 0 || st.moveComplete) return
        choosePlay(state, TapPlays.bearOffMost(state.game.board, 0, options.distinctMoves))
    }

    /** One-gesture move: make a point on [target]. */
    private fun makePoint(target: Int) {
        val st = _state.value
        val state = st.match ?: return
        val options = options ?: return
        if (st.busy || st.preview != null || st.moveComplete) return
        if (state.game.phase != Phase.MOVING || state.game.turn != 0) return
        // The steps already played are passed so the make-point plays continue from the partial
        // move.
        val plays = TapPlays.makePoint(state.game.board, 0, options.distinctMoves, target, st.steps)
        if (plays.isEmpty()) { flashDice(); return }
        viewModelScope.launch { runChosenPlay(plays.map { it.move }, state) }
    }

    private fun choosePlay(state: MatchState, plays: List<Move>) {
        if (plays.isEmpty()) { flashDice(); return }
        viewModelScope.launch { runChosenPlay(plays, state) }
    }

    fun tapDice() {
        val st = _state.value
        val state = st.match ?: return
        val options = options ?: return
        if (st.busy || st.preview != null || state.game.phase != Phase.MOVING || state.game.turn != 0) return
        // Tapping the dice confirms a finished or impossible move; otherwise it swaps the dice
        // order, for example 5-3 becomes 3-5, and recomputes which dice look dimmed.
        if (st.moveComplete || st.noLegalMove) { confirmMove(); return }
        val rotated = st.diceOrder.reversed()
        _state.update { it.copy(diceOrder = rotated, diceDim = diceDim(options, it.steps, rotated, false)) }
    }

    private fun flashDice() {
        // Cancelling the earlier job restarts the 450 ms timer, so an old job can't turn off a
        // newer flash early.
        flashJob?.cancel()
        _state.update { it.copy(diceError = true) }
        flashJob = viewModelScope.launch {
            delay(450)
            _state.update { it.copy(diceError = false) }
        }
    }

    // --- Drag support ----------------------------------------------------

    fun drag(from: Int, to: Int) {
        val st = _state.value
        val options = options ?: return
        // A drag must start from a point that MoveOptions lists as movable for the current steps.
        if (st.busy || st.moveComplete || from !in st.movable) return
        // Maps each reachable target to the chain of steps that gets there, so one drag may add
        // several steps; an unreachable target is ignored.
        val chain = options.destinations(st.steps, from)[to] ?: return
        applySteps(st.steps + chain)
    }

    // --- Step application ------------------------------------------------

    internal fun applySteps(steps: List<Step>) {
        val options = options ?: return
        val state = _state.value.match ?: return
        // Rebuilt from the match board on each call rather than updated in place, so board and
        // steps can't drift apart.
        var b = state.game.board
        for (s in steps) b = b.applyStep(0, s)
        val complete = options.isComplete(steps)
        _state.update {
            // Played steps clear the preview arrows unless a preview is open.
            val previewOpen = it.preview != null || steps.isEmpty()
            it.copy(
                board = b, steps = steps,
                movable = if (complete) emptySet() else options.movableFrom(steps),
                diceDim = diceDim(options, steps, it.diceOrder, complete),
                moveComplete = complete,
                previewArrows = if (previewOpen) it.previewArrows else emptyList(),
                previewCandidate = if (previewOpen) it.previewCandidate else null,
            )
        }
        // With auto-confirm on, the last needed step commits the move at once, with no dice tap.
        if (complete && settings.autoConfirm) confirmMove()
    }

    fun undo() {
        val st = _state.value
        if (st.steps.isEmpty() || st.busy) return
        val state = st.match ?: return
        val options = options ?: return
        // Removes only the last step, so a dragged chain is undone one step at a time; the board
        // is then replayed from the remaining steps.
        val trimmed = st.steps.dropLast(1)
        var b = state.game.board
        for (s in trimmed) b = b.applyStep(0, s)
        _state.update {
            // Unlike applySteps, an empty step list does not keep the arrows here; only an open
            // preview does.
            val previewOpen = it.preview != null
            // Taking back a step always reopens the move, so moveComplete is cleared and the
            // movable points are recomputed.
            it.copy(steps = trimmed, movable = options.movableFrom(trimmed),
                    board = b,
                    diceDim = diceDim(options, trimmed, it.diceOrder, false), moveComplete = false,
                    previewArrows = if (previewOpen) it.previewArrows else emptyList(),
                    previewCandidate = if (previewOpen) it.previewCandidate else null)
        }
    }


    /**
     * Returns one fraction per die, 0 for unused and 1 for used. With fewer than two dice it
     * returns an empty list, with no legal move both are 0, and with a complete move both are 1. A
     * double counts its four uses across two dice: order [3,3] with 3 used gives minOf(3,2)/2 = 1f
     * and maxOf(0,1)/2 = 0.5f.
     */
    private fun diceDim(opts: MoveOptions, steps: List<Step>, order: List<Int>, complete: Boolean): List<Float> {
        if (order.size < 2) return emptyList()
        if (!opts.canMove) return listOf(0f, 0f)
        if (complete) return listOf(1f, 1f)
        val used = opts.usedDice(steps)
        return if (order[0] == order[1]) {
            val u = used.size
            listOf(minOf(u, 2) / 2f, maxOf(0, u - 2) / 2f)
        } else order.map { if (it in used) 1f else 0f }
    }

    /** Submit the assembled human move for analysis. */
    fun confirmMove() {
        val st = _state.value
        val m = st.match ?: return
        val opts = options ?: return
        // Acts only when nothing is running, the game is in the moving phase and it is player 0's
        // turn.
        if (st.busy || m.game.phase != Phase.MOVING || m.game.turn != 0) return
        // With no legal move, Move.NONE is submitted; a partial move returns without submitting
        // anything.
        val move: Move = if (!opts.canMove) Move.NONE
            else if (opts.isComplete(st.steps)) Move(st.steps) else return
        // The hinted flag is read here so the analysis sees its value at the moment of
        // confirmation.
        val hinted = st.hinted
        viewModelScope.launch {
            val o = engine("Analyzing your move…") { controller.humanMove(m, move, hinted) }
            applyHuman(o, null, m)
        }
    }

    fun hint() {
        val st = _state.value
        val m = st.match ?: return
        if (st.busy) return
        // hintJob picks the checker or the cube analysis from the phase and whose turn it is.
        viewModelScope.launch { hintJob(m) }
    }

    /** Toggle keep-rolling; turning it on resumes the game flow. */
    fun toggleKeepRolling() {
        val m = _state.value.match ?: return
        val on = !_state.value.keepRolling
        // The cube is captured on every toggle, whether it turns keep-rolling on or off.
        keepRollingCube = m.game.cube
        _state.update { it.copy(keepRolling = on) }
        if (on) continueFlow()
    }

    fun toggleMark() {
        val st = _state.value
        // The decision index is taken from the reviewed decision first, then from the feedback
        // decision. If neither exists, only marking mode is toggled.
        val at = st.viewing ?: st.feedbackDecision ?: run {
            _state.update { it.copy(marking = !it.marking) }; return
        }
        val m = st.match ?: return
        val g = m.game
        if (at !in g.decisions.indices) return
        val next = m.copy(game = g.copy(
            marked = if (at in g.marked) g.marked - at else g.marked + at))
        // In feedback (not review), the pending retry's marking flag is kept in step with the new
        // mark.
        if (st.viewing == null) retry = retry?.let { it.copy(marked = at in next.game.marked) }
        _state.update { it.copy(match = next) }
        viewModelScope.launch {
            // Unmarking passes the newErrorsMin setting to the repository.
            repo.saveCurrent(withAnalyzed(next))
            if (at in next.game.marked) repo.saveMarked(next, at)
            else repo.unmarkDecision(next, at, settings.newErrorsMin)
        }
    }

    fun viewBack() {
        val st = _state.value
        val m = st.match ?: return
        if (!st.canView) return
        val list = viewable(m)
        // The first step back from the live game goes to the latest viewable decision. With
        // viewable [2,5,9] and viewing at 5, it goes to 2.
        val to = if (st.viewing != null) list.lastOrNull { it < st.viewing } else list.lastOrNull()
        if (to != null) _state.update {
            // Entering review clears the live hint/preview overlays.
            it.copy(
                preview = null,
                previewArrows = emptyList(),
                previewCandidate = null,
                hint = null,
                cubeHint = null,
                viewing = to,
            )
        }
    }

    fun viewForward() {
        val st = _state.value
        val m = st.match ?: return
        val at = st.viewing ?: return
        // Stepping past the last decision yields null: with viewing at 9 of [2,5,9], review ends
        // and the live game shows.
        _state.update { it.copy(viewing = viewable(m).firstOrNull { i -> i > at }) }
    }

    fun backToGame() { _state.update { it.copy(viewing = null) } }

    fun toggleMeterNumbers() {
        _state.update { it.copy(meterNumbers = !it.meterNumbers) }
    }

    private fun viewable(m: MatchState) = viewableDecisions(m)

    /** Turns off the double confirmation when [double] is set, otherwise the pass confirmation. */
    fun stopConfirming(double: Boolean) {
        viewModelScope.launch {
            app.settings.update {
                if (double) it.copy(confirmDouble = false) else it.copy(confirmPass = false)
            }
        }
    }

    private suspend fun enqueue(keys: Collection<GameKey>) {
        // Matches already tracked keep their progress; the others start with their pending count.
        for ((matchId, games) in keys.groupBy { it.matchId }) {
            if (_analysisProgress.value.containsKey(matchId)) continue
            // For two games with 3 and 2 pending decisions, n is 5 and the entry becomes
            // AnalysisProgress(5, 5).
            val n = games.sumOf { k ->
                repo.savedGame(k.matchId, k.number)?.second
                    ?.decisions?.count { it.pending } ?: 0
            }
            // Matches with nothing pending get no entry.
            if (n > 0) _analysisProgress.update { it + (matchId to AnalysisProgress(n, n)) }
        }
        pendingGames.addAll(keys)
    }

    private fun analysisDone(matchId: Long) {
        _analysisProgress.update { m ->
            val p = m[matchId] ?: return@update m
            // With left at 3 the entry drops to 2, and with left at 1 it is removed. A match with
            // no entry is left unchanged.
            if (p.left <= 1) m - matchId else m + (matchId to p.copy(left = p.left - 1))
        }
    }

    private fun analysisDropped(matchId: Long) {
        _analysisProgress.update { it - matchId }
    }

    private fun withAnalyzed(m: MatchState): MatchState {
        // Returns the same instance when no result exists for this game.
        if (analyzedNow.keys.none { it.first == m.gameNumber }) return m
        val decisions = m.game.decisions.mapIndexed { i, d ->
            if (d.pending) analyzedNow[Pair(m.gameNumber, i)] ?: d else d
        }
        return m.copy(game = m.game.copy(decisions = decisions))
    }

    private fun idleForAnalysis(st: GameUiState): Boolean {
        // With two engine slots and analysis during play turned on, analysis can run at any time.
        // Otherwise it waits for game over, no match, or a finished game.
        if (engineService.twoSlots && st.settings.analyzeDuringPlay) return true
        if (st.gameOver != null) return true
        val g = st.match?.game ?: return true
        return g.phase == Phase.OVER
    }

    private fun startBackgroundAnalysis() {
        // Only one analysis loop runs at a time.
        if (analysisJob?.isActive == true) return
        analysisJob = viewModelScope.launch {
            // Analyze one pending decision at a time, waiting until play leaves room for it.
            while (true) {
                updateAnalysisLeft()
                // Suspends until the state allows analysis.
                state.first { idleForAnalysis(it) }
                val next = nextPending() ?: break
                analyze(next)
            }
            // Reached only once nothing is pending, so all progress is cleared.
            _analysisProgress.value = emptyMap()
            updateAnalysisLeft()
        }
    }


    /**
     * Finds the next decision to analyze: first from the queued saved games (dropping those
     * with nothing left), then from the live match.
     */
    private suspend fun nextPending(): PendingDecision? {
        while (pendingGames.isNotEmpty()) {
            val key = pendingGames.first()
            val saved = repo.savedGame(key.matchId, key.number)
            // A game with no pending decision gives -1 from indexOfFirst, and a game that cannot
            // be loaded also becomes -1, so both reach the removal below.
            val i = saved?.second?.decisions?.indexOfFirst { it.pending } ?: -1
            // The match is loaded only when a pending decision exists.
            val match = if (i >= 0) repo.match(key.matchId) else null
            if (saved != null && match != null && i >= 0) {
                return PendingDecision(
                    key.matchId, key.number, i, saved.second.decisions[i], match.length,
                    match.jacoby, match.cpuLevel, true, match.blundersBoth,
                )
            }
            // Removing the key on every miss is what ends the loop, so games that cannot be loaded
            // are dropped too.
            pendingGames.remove(key)
        }
        val m = _state.value.match ?: return null
        if (m.id == stoppedLive) return null
        if (m.game.phase == Phase.OVER) return null
        val i = m.game.decisions.indices.firstOrNull {
            // Decisions already recorded this session are skipped even while they are still
            // flagged pending.
            m.game.decisions[it].pending && !analyzedNow.containsKey(m.gameNumber to it)
        } ?: return null
        return PendingDecision(
            m.id, m.gameNumber, i, m.game.decisions[i], m.rules.length,
            m.rules.jacoby, m.opponentKey, false,
        )
    }

    private fun analysisSummary(d: DecisionRecord): String {
        val c = d.checker
        if (c != null) {
            // The top depth is the largest candidate ply, or c.plies when there are no candidates.
            val top = c.candidates.maxOfOrNull { it.plies } ?: c.plies
            val sorted = c.candidates.sortedByDescending { it.equity }
            val gap = if (sorted.size > 1) {
                // For equities 0.120 and 0.085 this gives "0.0350", and Locale.US keeps the
                // decimal point a dot.
                String.format(Locale.US, "%.4f", sorted[0].equity - sorted[1].equity)
            } else {
                "-"
            }
            return "${c.label}, ${c.candidates.count { it.plies == top }} of ${c.legalMoves} plays at the top depth, " +
                "gap to the second $gap, gap setting ${settings.gamesGap}, only close: ${settings.gamesOnErrorsOnly}"
        }
        // Without checker analysis, the cube label is used, else "no analysis".
        return d.cubeEval?.label ?: "no analysis"
    }


    private suspend fun analyze(p: PendingDecision) {
        val s = settings
        // Wall-clock start in milliseconds; elapsed time is only measured and logged on success.
        val started = System.nanoTime() / 1_000_000
        // On failure the decision keeps its pending record
        val record = try {
            val work = { engine: SearchEngine -> engine.analyzeDecision(s, p) }
            val analyzed = withContext(
                EngineLabel("Match analysis: game ${p.gameNumber}, decision ${p.index}", true)
            ) {
                withContext(BackgroundRun() + GameRun()) { runAnalysis(work) }
            }
            val ms = (System.nanoTime() / 1_000_000 - started).toDouble()
            // Running average of analysis time, seeded with the first sample
            analysisMillis = if (analysisMillis == 0.0) ms else analysisMillis * .8 + ms * .2
            analysisTimed++
            AppLog.i(
                "Analyzed ${p.decision.kind} in ${ms.toLong()} ms (game ${p.gameNumber}, decision ${p.index}): " +
                    analysisSummary(analyzed))
            analyzed
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of logging it and
            // saving the pending record.
            if (e is CancellationException) throw e
            AppLog.error("Background analysis failed", e)
            p.decision
        }
        val done = record.copy(pending = false)

        if (!p.saved) {
            // Live match: keep the result in memory and save the current match if it is still this one
            analyzedNow[p.gameNumber to p.index] = done
            val m = _state.value.match
            // A newer match may have replaced this one while the engine ran, so the save happens
            // only when the ids match.
            if (m != null && m.id == p.matchId) repo.saveCurrent(withAnalyzed(m))
        } else {
            // Saved game: replace only this decision, and only while it is still pending
            val pair = repo.savedGame(p.matchId, p.gameNumber) ?: return
            val (entity, game) = pair
            // Returns without saving if the index is out of range or the decision is already
            // analyzed.
            if (game.decisions.getOrNull(p.index)?.pending != true) return
            val updated = game.decisions.toMutableList()
            updated[p.index] = done
            val finished = game.copy(decisions = updated)
            repo.saveReanalyzedGame(entity, finished, p.matchLength)
            analysisDone(p.matchId)
            refreshGameOver(p.matchId, p.gameNumber, finished, p.matchLength)
        }
        // The opponent's decisions are considered only when blunders of both sides are kept
        if (done.player == 0 || p.blundersBoth) repo.saveIfBlunder(done,
            p.matchId, p.gameNumber, p.index, p.matchLength, p.opponentKey,
            Severity.ERROR, done.player != 0,
            s.newErrorsMin)
    }


    /** Re-read the finished game and flip the over card to analyzed numbers
     *  (and the match's record). */
    private suspend fun refreshGameOver(
        matchId: Long,
        number: Int,
        game: GameState,
        matchLength: Int
    ) {
        // Returns early when there is no card or the card belongs to another match.
        val ctx = _state.value.gameOver?.takeIf { it.matchId == matchId } ?: return
        // A summary is built only while the card still shows this game; otherwise the card's
        // performance and mistake values are kept.
        val summary = if (ctx.gameNumber == number) Summaries.of(game, matchLength) else null
        // "Mistakes" counts this game only; after a match the chip gets the
        // match-wide count from its own record pass.
        val factor = XgRules.errorFactor(matchLength)
        // Counts player 0's non-automatic decisions whose scored error, scaled by the match-length
        // factor, reaches ERROR severity. A missing scored error counts as 0.
        val gameMistakes = summary?.let {
            game.decisions.count {
                it.player == 0 && !it.auto &&
                    XgRules.severity((it.scoredError ?: 0f) * factor)
                        .atLeast(Severity.ERROR)
            }
        } ?: ctx.mistakes
        // Outside an after-match card these values are unused, because mistakes then takes the
        // game count.
        val (matchMistakes, jumpTo) = if (ctx.afterMatch) repo.humanMistakes(matchId) else 0 to null
        // A failed read keeps the card's current match record.
        val matchRecord = runCatching {
            repo.matchReport(matchId)
        }.getOrNull()
        _state.update { st ->
            val c = st.gameOver?.takeIf { it.matchId == matchId } ?: return@update st
            st.copy(
                gameOver = c.copy(
                    gamePerformance = summary?.performance?.get(0) ?: c.gamePerformance,
                    cpuPerformance = summary?.performance?.get(1) ?: c.cpuPerformance,
                    match = matchRecord ?: c.match,
                    mistakes = if (c.afterMatch) matchMistakes else gameMistakes,
                    // After a match the panel jumps to its first mistake.
                    reviewGame = if (c.afterMatch) jumpTo ?: c.reviewGame else c.reviewGame
                )
            )
        }
    }

    /** Undelivered analysis for this match: pending decisions in its queued
     *  game records, plus the loaded live game's pending moves not analyzed
     *  this session (unless its analysis is stopped or the game is over).
     *  The estimated time left follows from the measured per-move time.
     *  [publishWork] then republishes the pending work. */
    private suspend fun updateAnalysisLeft() {
        val st0 = _state.value
        // The match this count is for: the game-over card's, else the loaded one.
        val matchId = st0.gameOver?.matchId ?: st0.match?.id
        var left = 0
        matchId?.let { mid ->
            for (k in pendingGames.filter { it.matchId == mid }) {
                // A missing saved record adds nothing to the count.
                val saved = repo.savedGame(k.matchId, k.number)?.second
                left += (saved?.decisions?.count { d -> d.pending } ?: 0)
            }
            if (stoppedLive != matchId) {
                // The loaded live game's moves still pending and not yet
                // analyzed this session.
                st0.match?.let { m ->
                    if (m.id == mid && m.game.phase != Phase.OVER) left += m.game.decisions.indices
                        .count { i ->
                            val d = m.game.decisions[i]
                            // The key pairs the game number with the decision's index, which is
                            // the same form that analyzedNow uses.
                            d.pending && (m.gameNumber to i) !in analyzedNow
                        }
                }
            }
        }
        _state.update {
            it.copy(
                analysisLeft = left,
                // Only a measured per-move time gives an estimate; none otherwise.
                analysisEta = if (left > 0 && analysisMillis > 0)
                    (left * analysisMillis).toLong() else null
            )
        }
        // This runs only after the new count is in the state.
        publishWork()
    }


    /** Publish one work entry per match with analysis left, each with its own stop action. */
    private fun publishWork() {
        val st = _state.value
        // A finished match's id wins over the open match, so the count follows the game-over
        // screen.
        val cur = st.gameOver?.matchId ?: st.match?.id
        val left = HashMap<Long, Int>()
        _analysisProgress.value.forEach { (id, p) -> left[id] = p.left }
        // For the current match the state's own count replaces whatever the progress map holds.
        if (cur != null && st.analysisLeft > 0) left[cur] = st.analysisLeft
        // Matches with zero or fewer positions left get no entry.
        left.values.removeAll { it <= 0 }
        // Drop entries of matches that have nothing left.
        app.work.items.value.keys
            .filter { it.startsWith("match-") && it.removePrefix("match-").toLongOrNull() !in left.keys }
            .forEach {
                app.work.remove(it)
                it.removePrefix("match-").toLongOrNull()?.let { id -> workTotals.remove(id) }
            }
        for ((id, n) in left) {
            // Total is the largest of the stored total, the count left and the progress total,
            // e.g. stored 10, left 4, progress 8 gives 10, so the bar never moves backwards.
            val total = maxOf(workTotals[id] ?: 0, maxOf(n, _analysisProgress.value[id]?.total ?: 0))
                .also { workTotals[id] = it }
            app.work.put(
                WorkItem(
                    "match-$id", WorkKind.MATCH,
                    if (cur == null || id != cur) "A match from the library" else "Your match",
                    n, total,
                    if (analysisTimed >= 3 && analysisMillis > 0.0) (analysisMillis * n).toLong() else null,
                ) { stopFromDataAndHelp(id) }
            )
        }
    }

    private fun stopFromDataAndHelp(matchId: Long) {
        AppLog.i("Background analysis of match $matchId stopped from Data and help")
        stopAnalysis(matchId)
    }

    fun stopAnalysis(matchId: Long) {
        // The engine is stopped at once, before the queue and repository are cleaned up in the
        // coroutine.
        engineService.stopBackground()
        // Only the open match is remembered as stopped; library matches just stop.
        if (_state.value.match?.id == matchId) stoppedLive = matchId
        viewModelScope.launch {
            pendingGames.removeAll { it.matchId == matchId }
            analysisDropped(matchId)
            val dropped = repo.dropPending(matchId)
            _state.update { st ->
                st.copy(
                    gameOver = st.gameOver?.takeIf { it.matchId == matchId }
                        ?.let { it.copy(notAnalyzed = it.notAnalyzed + dropped) } ?: st.gameOver
                )
            }
            updateAnalysisLeft()
        }
    }

    fun deleteMatch(matchId: Long, errors: Boolean, then: () -> Unit) {
        viewModelScope.launch {
            pendingGames.removeAll { it.matchId == matchId }
            analysisDropped(matchId)
            deleteMatchEverywhere(app, matchId, errors)
            pendingNext = null
            repo.clearCurrent()
            // Fresh state that keeps only the settings.
            _state.update { GameUiState(false, settings = it.settings) }
            updateAnalysisLeft()
            // The callback runs only after deletion and the state reset have finished.
            then()
        }
    }

    fun queueAnalysis(games: List<GameKey>) {
        viewModelScope.launch {
            enqueue(games)
            startBackgroundAnalysis()
            updateAnalysisLeft()
        }
    }

    /** Marks a match for analysis, queues its games first and starts background analysis. */
    fun analyzeMatchNow(matchId: Long) {
        viewModelScope.launch {
            if (stoppedLive != null && matchId == stoppedLive) stoppedLive = null
            val ids = repo.markForAnalysis(matchId, settings.cpuAnalysis)
            enqueue(ids)
            // Move the match's queued games to the front.
            val now = pendingGames.filter { it.matchId == matchId }
            pendingGames.removeAll(now.toSet())
            val rest = pendingGames.toList()
            pendingGames.clear()
            // Example: queue A1, B1, A2 with match A becomes A1, A2, B1, keeping order within each
            // group.
            pendingGames.addAll(now + rest)
            // The card no longer offers the analysis, and a null gameOver stays null.
            _state.update { it.copy(gameOver = it.gameOver?.copy(offerAnalysis = false)) }
            startBackgroundAnalysis()
            updateAnalysisLeft()
        }
    }

    fun forceDouble(value: Int) {}

    fun setAutoPlay(on: Boolean) {}

    fun startAutoFinish() {
        val s = _state.value
        val m = s.match ?: return
        if (!s.canAutoFinish) return
        // The mode is set before play resumes so continueFlow runs in auto-finish mode.
        autoMode = AutoMode.FINISH
        setMatch(m)
        retry = null
        _state.update { it.copy(feedback = null, retry = null, autoFinishing = true) }
        continueFlow()
    }

    /** Stops the auto-finish and continues play. */
    fun stopAutoFinishAndPlay() {
        // Does nothing unless auto-finish is the active mode.
        if (autoMode != AutoMode.FINISH) return
        stopAutoFinish()
        continueFlow()
    }


    /** Stops auto-finishing a move and shows the match's actual board again. */
    fun stopAutoFinish() {
        // Only FINISH mode is stopped here, and any other auto mode keeps running.
        if (autoMode != AutoMode.FINISH) return
        autoMode = null
        autoJob?.cancel()
        // Falls back to the board already shown when there is no match, so a preview board is
        // never left stuck.
        _state.update { it.copy(board = it.match?.game?.board ?: it.board, autoFinishing = false) }
    }

    private fun autoStep(m: MatchState, mode: AutoMode) {
        // Already stepping this very match state.
        if (autoJob?.isActive == true && autoFor === m) return
        // This is set before launching, so the check inside the coroutine can see whether a later
        // call took over.
        autoFor = m
        val g = m.game
        val auto = mode == AutoMode.FINISH
        autoJob = viewModelScope.launch {
            // Only non-FINISH modes wait stepMillis, while FINISH continues without a delay.
            if (!auto) delay(settings.animation.stepMillis)
            // All checks use identity. An equal but newly built match or game still counts as
            // changed and cancels the step.
            if (autoMode != mode || autoFor !== m || m.game !== g) return@launch
            // The side-0 decision itself (GameViewModelAutoStep.kt).
            autoStep(auto, mode, m, g)
        }
    }

    /** Plays the move's steps one by one on the shown board, pausing between them. */
    internal suspend fun animateHumanMove(start: Board, move: Move) {
        val stepDelay = settings.animation.stepMillis
        // A zero step delay skips the animation and leaves the shown board untouched.
        if (stepDelay == 0L) return
        var b = start
        for (s in move.steps) {
            // Steps are applied with side 0. For example, a two-step move gives two board updates,
            // each followed by a stepMillis pause.
            b = b.applyStep(0, s)
            _state.update { it.copy(board = b) }
            delay(stepDelay)
        }
    }

    fun showHintPlay(candidate: Int, arrows: List<MoveArrow>) {
        // A half-entered move is dropped before the hint play is shown.
        if (_state.value.steps.isNotEmpty()) applySteps(emptyList())
        // The hint's arrows and candidate replace any preview board.
        _state.update { it.copy(preview = null, previewArrows = arrows, previewCandidate = candidate) }
    }

    fun clearHintPlay() {
        _state.update { it.copy(preview = null, previewArrows = emptyList(), previewCandidate = null) }
    }

    fun closeHint() {
        _state.update {
            it.copy(preview = null, previewArrows = emptyList(), previewCandidate = null,
                hint = null, cubeHint = null)
        }
    }

    /** Dismiss the first-try feedback and carry on with the game. */
    fun dismissFeedback() {
        retry = null
        _state.update {
            it.copy(feedback = null, preview = null, previewArrows = emptyList(),
                previewCandidate = null)
        }
        continueFlow()
    }

    fun preview(board: Board?, arrows: List<MoveArrow> = emptyList(), candidate: Int? = null) {
        _state.update { it.copy(preview = board, previewArrows = arrows, previewCandidate = candidate) }
    }

    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun controllerEngine(kind: EngineKind): AnalysisEngine = app.engine.of(kind)

    /**
     * Only the entry's first element is compared with the game number, and the second is ignored.
     */
    private fun isOfGame(m: MatchState, entry: Pair<Int, *>): Boolean = entry.first == m.gameNumber

    private fun SearchEngine.analyzeDecision(s: Settings, p: PendingDecision): DecisionRecord =
        Reanalysis(this, s.checkerCode, s.cubeCode, true).decision(p.decision, p.matchLength, p.jacoby)

    /**
     * Zero and negative counts both count as exhausted.
     */
    private fun isExhausted(count: Int): Boolean = count <= 0

    companion object {
        /** Text describing a resignation offer. */
        fun resignText(type: WinType, m: MatchState): String {
            // The value comes from Resignation.result with the current cube and rules, so it
            // changes as the cube changes.
            val v = Resignation.result(0, type, m.game.cube, m.rules).points
            val name = when (type) {
                WinType.SINGLE -> "a single game"
                WinType.GAMMON -> "a gammon"
                WinType.BACKGAMMON -> "a backgammon"
            }
            // A value above 1 gets a plural: a gammon worth 2 gives "a gammon (2 points)", and a
            // single game worth 1 gives "a single game (1 point)".
            return "$name ($v point${if (v > 1) "s" else ""})"
        }
        const val NOTICE_MILLIS = 1800L
        const val OFF_TARGET = -1
        const val BAR_TARGET = 24
    }
}

/** Indices of the decisions that can be viewed: those made by player 0 by hand, not auto-played. */
fun viewableDecisions(m: MatchState): List<Int> = m.game.decisions.indices.filter {
    val d = m.game.decisions[it]
    // A decision by player 0 that was auto-played is left out, and so is every decision by player
    // 1.
    d.player == 0 && !d.auto
}

/** Index of the past decision whose feedback is currently displayed, if any.
 *  Records are compared with their analysis cleared on both sides. */
val GameUiState.feedbackDecision: Int?
    get() {
        // Clearing analysis lets a record still match after its analysis has been filled in or
        // changed on one side only.
        val d = feedback?.decision?.copy(checker = null, cubeEval = null) ?: return null
        val decisions = match?.game?.decisions ?: return null
        // If equal records occur more than once, the latest index wins; a miss gives -1, which
        // takeIf turns into null.
        return decisions.indexOfLast { it.copy(checker = null, cubeEval = null) == d }.takeIf { it >= 0 }
    }

/** View is offered when past positions are enabled and nothing else is going on in a running game. */
val GameUiState.canView: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return settings.pastPositions && !busy && !autoFinishing && gameOver == null && feedback == null &&
            steps.isEmpty() && g.phase != Phase.OVER && diceRequest == null
    }

/** Auto-finish is offered on any turn of a running game, outside the opening. */
val GameUiState.canAutoFinish: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return !busy && !autoFinishing && gameOver == null && g.phase != Phase.OVER && g.phase != Phase.OPENING
    }

/** Resign is offered on player 0's own turn, before the roll or while moving. */
val GameUiState.canResign: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return !busy && feedback == null && g.turn == 0 && (g.phase == Phase.PRE_ROLL || g.phase == Phase.MOVING)
    }

/** Whether a resign can be queued: Resign is not offered now, no auto-finish is running,
 *  nothing is queued or offered yet, and the game goes on past the opening. */
val GameUiState.canQueueResign: Boolean
    get() {
        val m = match ?: return false
        val g = m.game ?: return false
        return !canResign && !autoFinishing && gameOver == null && queuedResign == null &&
            g.resignOffer == null && g.phase != Phase.OVER && g.phase != Phase.OPENING
    }
