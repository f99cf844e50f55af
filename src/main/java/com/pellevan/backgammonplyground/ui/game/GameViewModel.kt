/*
 * Drives a match through MatchController and publishes everything the game screen shows through
 * one StateFlow of GameUiState. Dice come from a queue of hand-entered values first and fall back
 * to a secure source. On creation the view model mirrors settings into the state, reloads any
 * unfinished match, queues games whose analysis is still pending and then starts background
 * analysis. newMatch stops the CPU turn and any auto-finish, passes an unfinished match to the
 * repository's finishMatch, creates the new match and starts it. resignText describes a
 * resignation offer, with its point value taken from the cube and rules.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.CpuLevel
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchRules
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.MistakeRate
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.Resignation
import com.pellevan.backgammonplyground.core.WinType
import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The game screen's state: the match, its dice entry, autoplay and the
 * background analysis of played games.
 */
class GameViewModel(val app: PlyGroundApp) : ViewModel() {
    private val repo = app.repository
    private val engineService = app.engine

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
     * The CPU engine factory reads settings on each call, so the current process and thread counts
     * apply. It returns null for levels with no material.
     */
    private val controller = MatchController(
        planner = app.engine.analysis,
        dice = queuedDice,
        cpuAnalysisFor = { level ->
            level.material?.let { m ->
                MaterialEngine(m, settings.cpuProcs, settings.cpuThreads)
            }
        },
    )

    private var diceAnswer: CompletableDeferred<Pair<Int, Int>>? = null

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    init {
        // Follow settings changes.
        viewModelScope.launch { app.settings.settings.collect { s -> _state.update { it.copy(settings = s) } } }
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
    private var options: MoveOptions? = null
    private var autoMode: AutoMode? = null
    private var autoJob: Job? = null
    private var autoFor: MatchState? = null
    private var cpuJob: Job? = null
    private var humanAutoJob: Job? = null
    private var humanAutoFor: MatchState? = null
    private var pendingNext: MatchState? = null
    private var noticeJob: Job? = null
    private var meterJob: Job? = null
    private var aheadFor: MatchState? = null
    private var cpuSteps =
        emptyList<Deferred<Triple<MatchState, MatchState, MatchController.CpuAction>>>()
    private var cpuStepsFor: MatchState? = null
    private var arrowsJob: Job? = null
    private var retry: Retry? = null
    private var flashJob: Job? = null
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
    private var stoppedLive: Long? = null
    private var analysisTimed = 0
    private val workTotals = HashMap<Long, Int>()

    /** The settings held in the UI state. */
    private val settings: Settings get() = _state.value.settings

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
                mistakeRate = safety,
                engineKind = engine,
            )
            pendingNext     = null
            analyzedNow.clear()
            // The whole UI state is replaced and only the settings carry over, so no field from
            // the old match survives into the new one.
            _state.update { GameUiState(loading = false, settings = it.settings) }
            startGame(m)
        }
    }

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
