/*
 * Runs a quiz over saved positions and publishes its progress through `state`. On creation it
 * reads the settings once and builds the card pool `all` from one of three sources: a set's cards,
 * the picked decisions of a game match, or positions chosen from folders by `spec`. It then starts
 * a round and keeps collecting settings, so that the pending card is asked again with the new
 * options. Each round is drawn from `all` minus removed ids, and minus seen ids for another quiz.
 * A stale analysis is run again in the background and kept as a deferred result in `refreshed`.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.GameQuiz
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A non-null `set` takes precedence over `game`. When both are null, `spec.folders` and
 * `spec.pick` supply the positions.
 */
class QuizViewModel(
    val app: PlyGroundApp,
    private val spec: QuizSpec,
    private val game: GameQuizSpec? = null,
    private val set: SetQuizSpec? = null,
) : ViewModel() {

    /** Quiz taken from a game or a set: the round is only what the mode chose. */
    private val detached = game != null || set != null
    /**
     * The first non-null value wins, in the order game, set, spec.
     */
    private val friend = game?.friend ?: set?.friend ?: spec.friend
    /**
     * True only for a quiz drawn from folders whose spec is not a friend quiz.
     */
    private val keep = !spec.friend && !detached
    /**
     * Filled from the second part of the `gameQuizCards` result, and only for a game quiz.
     */
    private var theirs: Set<Long> = emptySet()
    private var gameTitle: String? = null

    private val _state = MutableStateFlow(QuizState())
    val state: StateFlow<QuizState> = _state.asStateFlow()

    private var options: MoveOptions? = null
    private var all: List<SavedPosition> = emptyList()
    /**
     * Ids in `gone` are excluded from every round, including repeats. Ids in `seen` are skipped
     * only by `another`.
     */
    private val gone = mutableSetOf<Long>()
    private val seen = mutableSetOf<Long>()
    private val latest = mutableMapOf<Long, SavedPosition>()

    init {
        viewModelScope.launch {
            val s = app.settings.settings.first()
            if (set != null) {
                val cards = app.sets.cards(set.setId)
                all = when {
                    // Rotation example with 6 cards [a..f], start 4 and count 3: drop(4)+take(4)
                    // gives [e,f,a,b,c,d], and take(3) gives [e,f,a]. A count of 0, or one not
                    // below the card count, uses every card.
                    set.count > 0 && set.count < cards.size ->
                        if (set.shuffle) cards.shuffled().take(set.count)
                        else (cards.drop(set.start) + cards.take(set.start)).take(set.count)
                    set.shuffle -> cards.shuffled()
                    else -> cards
                }
                gameTitle = app.sets.set(set.setId)?.name
            } else if (game != null) {
                // When this yields null, `all` stays empty and the round starts with no positions.
                gameQuizDecisions(app, game.matchId)?.let { (m, ds) ->
                    val (cards, their) = gameQuizCards(m, GameQuiz.pick(ds, game.rules))
                    all = cards
                    theirs = their
                    gameTitle = matchTitle(m)
                }
            } else {
                all = spec.pick(quizPositions(app, spec.folders), s)
            }
            // The settings are stored before `start`, so the first round already sees them.
            _state.update { it.copy(settings = s) }
            start()
            // Settings changed while the quiz runs apply to the pending card.
            app.settings.settings.collect { settings ->
                if (_state.value.done || _state.value.current == null) return@collect
                options = settings.options
                // The log is passed as a new list built from the current state.
                question(_state.value.current!!, _state.value.log.toList())
            }
        }
    }

    private var round: List<SavedPosition> = emptyList()
    private var cardToken = 0
    // The refresh analyses in the background and the card awaits the result.
    private val refreshed = mutableMapOf<Long, Deferred<PositionAnalysis>>()
    private val judging = MutableStateFlow(false)
    // Positions waiting to be analyzed ahead of the card.
    private val aheadQueue = ArrayDeque<Pair<SavedPosition, CompletableDeferred<PositionAnalysis>>>()
    private var aheadJob: Job? = null
    private var aheadTotal = 0
    private var aheadMs = 0.0
    private var aheadTimed = 0
    private var shownAt = 0L
    private var cardMs = 0.0
    private var limitLogged = -1
    private var work: Job? = null

    /** An analysis is stale when it is obsolete or, with quiz reanalysis on,
     *  below the user's standard. */
    private fun staleAnalysis(sp: SavedPosition, s: Settings): Boolean =
        (!detached || set != null) && sp.id !in refreshed && sp.analysis?.let { a ->
            a.obsolete || (s.quizReanalyze && belowStandard(sp.position, a, s))
        } ?: false

    /** If the analysis is stale, analyze the position again in the background. */
    private fun refreshAnalysis(sp: SavedPosition, s: Settings) {
        if (!staleAnalysis(sp, s)) return
        val id = sp.id
        val level = sp.analysis?.shownLabel
        AppLog.i("Quiz: position $id is below the standard ($level), analyzing it again")
        // The deferred is stored at once, so a later check skips this id while the analysis is
        // still running. `judging` turns true only when the result arrives.
        refreshed[sp.id] =
            viewModelScope.async { app.analyzeAgain(sp, app, s).also { judging.value = true } }
    }

    /** Starts a round with every position not yet removed. */
    fun start() = begin(false)

    /** Another quiz restarts the round skipping what has already been seen. */
    fun another() = begin(true)

    /** Repeats the last round without the positions removed since. */
    fun repeat() = ask(round.filterNot { it.id in gone })

    /** Positions available for another round, skipping those already seen;
     *  0 without a limit or in a detached quiz. */
    fun anotherCount(): Int {
        // With a limit of 10 and 4 positions neither removed nor seen, the count is 4.
        if (spec.limit <= 0 || detached) return 0
        return minOf(spec.limit, all.count { it.id !in gone && it.id !in seen })
    }

    private fun begin(fresh: Boolean) {
        // When `fresh` is false, seen positions stay eligible.
        val left = all.filter { it.id !in gone && (!fresh || it.id !in seen) }
        // A detached pool keeps the order its source gave it, such as a set's shuffle or rotation.
        val ordered = if (detached) left else spec.order.sort(left)
        // The limit takes the first positions of the order, not a shuffled sample.
        round = if (spec.limit > 0 && !detached) ordered.take(spec.limit) else ordered
        ask(round)
    }

}
