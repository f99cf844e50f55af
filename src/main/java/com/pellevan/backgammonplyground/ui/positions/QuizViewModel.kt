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
import com.pellevan.backgammonplyground.core.AnalysisSettings
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.Dice
import com.pellevan.backgammonplyground.core.DiceSource
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.GameQuiz
import com.pellevan.backgammonplyground.core.Labels
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.core.TapPlays
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.DeletedPosition
import com.pellevan.backgammonplyground.data.QuizMyCube
import com.pellevan.backgammonplyground.data.QuizTheirCube
import com.pellevan.backgammonplyground.data.QuizVerdict
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.SearchEngine
import com.pellevan.backgammonplyground.engine.Waiting
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.review.ReanalyzeRequest
import com.pellevan.backgammonplyground.ui.review.ReviewView
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val AHEAD_KEY = "quiz"

private const val AHEAD_BEHIND = 3

/**
 * A non-null `set` takes precedence over `game`. When both are null, `spec.folders` and
 * `spec.pick` supply the positions.
 *
 * Drives a quiz over positions: holds the current problem in a state flow, rebuilds the board and
 * dice display as the user enters steps, and passes finished move or cube answers to answer().
 *
 * Drives the position quiz.
 * [set] scopes the quiz to a position set (null ⇒ whole library). In [detached] mode the quiz
 * never writes analysis back to the library.
 * A null set, or a friend set, skips the Sets score update. Both detached and a false keep stop
 * rejudge from correcting the library entry.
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
     * Published as gamePending in every state that ask builds.
     */
    private var theirs: Set<Long> = emptySet()
    private var gameTitle: String? = null

    /**
     * Every change goes through update with copy, so each step replaces the whole state at once.
     * All changes go through update, which applies its lambda to the latest state value, so
     * counters adjusted here are not lost to concurrent writes.
     */
    private val _state = MutableStateFlow(QuizState())
    val state: StateFlow<QuizState> = _state.asStateFlow()

    /**
     * Built by show from the current position's dice. It is null when the position has no dice,
     * which makes tap, drag and the dice flip return early.
     * Legal-move data for the current problem; while it is null, apply() and done() do nothing.
     */
    private var options: MoveOptions? = null
    private var all: List<SavedPosition> = emptyList()
    /**
     * Ids in `gone` are excluded from every round, including repeats. Ids in `seen` are skipped
     * only by `another`.
     * Ids taken out of the quiz in this session; delete adds one, and un-learning, putting back,
     * restoring or favouriting a hand-learned position removes it again.
     */
    private val gone = mutableSetOf<Long>()
    private val seen = mutableSetOf<Long>()
    /**
     * Newest copy of each card by id; ask uses it to restore entity, labels and last answer.
     */
    private val latest = mutableMapOf<Long, SavedPosition>()

    private var round: List<SavedPosition> = emptyList()
    /**
     * Identifies the shown card, so finished work can tell whether the quiz has moved on. Bumped
     * by `next`, so a launched job that captured an older value knows its card is no longer
     * current. Compared with the token passed to rejudge: a mismatch sends the result to the
     * history row instead of the shown card.
     */
    private var cardToken = 0
    // The refresh analyses in the background and the card awaits the result.
    /**
     * One deferred per card id ever queued; the entry stays after completion, so lookAhead never
     * queues a card twice. Keyed by card id; stopAhead drops the entries of cards the look-ahead
     * never reached. Pending analyses per card id; answer awaits the one for its card before
     * falling back to the saved analysis.
     */
    private val refreshed = mutableMapOf<Long, Deferred<PositionAnalysis?>>()
    /**
     * True from the start of an answer until its job completes, including when it is cancelled or
     * fails.
     */
    private val judging = MutableStateFlow(false)
    // Positions waiting to be analyzed ahead of the card.
    /**
     * The head is the card being analyzed; it is removed only after its waiter completes, so a
     * preempted card stays first.
     * Each deferred is completed exactly once, either by analysis or with null by stopAhead.
     */
    private val aheadQueue = ArrayDeque<Pair<SavedPosition, CompletableDeferred<PositionAnalysis?>>>()
    private var aheadJob: Job? = null
    private var aheadTotal = 0
    private var aheadMs = 0.0
    private var aheadTimed = 0
    /**
     * Milliseconds of the last aheadLimit call; 0 until the first call, so the first call records
     * no reader time.
     */
    private var shownAt = 0L
    private var cardMs = 0.0
    /**
     * Last logged limit, so the log line appears only on a change; a first limit of 0 is never
     * logged.
     */
    private var limitLogged = 0
    /**
     * Holds the job for the current engine wait, which stopWaiting cancels and clears.
     * The active re-analysis, kept for cancellation.
     */
    private var work: Job? = null

    // After every property: start() may reach them before the first suspension.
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
                val changed = settings != _state.value.settings
                // Each emitted Settings replaces only the settings field of the shared state.
                _state.update { it.copy(settings = settings) }
                if (!changed || _state.value.finished || _state.value.current == null) return@collect
                // An answered card keeps its result; only a card still to answer is asked again.
                if (_state.value.result == null && !_state.value.busy) show()
            }
        }
    }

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
            viewModelScope.async { analyzeAgain(sp, s).also { judging.value = true } }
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


    /*
     * Runs a position quiz: ask turns the picked saved positions into a card queue, optionally turning
     * doubled positions to the doubler's side, and publishes it in _state. lookAhead gives each
     * upcoming card that needs analysis a deferred in refreshed and queues it for one worker
     * coroutine, runAhead. runAhead analyzes cards one at a time, pausing while judging is true, and
     * completes each deferred. aheadLimit sets how far ahead to work by comparing the moving average
     * of analysis time per card with the reader's time per card.
     */

    private fun ask(picked: List<SavedPosition>) {
        seen.addAll(picked.map { it.id })
        // With their cube flipped, doubled positions are asked from the
        // doubler's side; a detached quiz keeps them as saved.
        val top = _state.value.settings.quizTheirCube == QuizTheirCube.FLIP && !detached
        val queue = picked.map { sp ->
            // A card seen earlier takes its latest entity, labels and last
            // answer.
            val cached = latest[sp.id]
            val shown = if (cached != null) sp.copy(
                entity = cached.entity, labels = cached.labels,
                lastAnswer = cached.lastAnswer) else sp
            // Clearing the analysis makes lookAhead treat the turned card as unanalyzed.
            if (top && shown.position.doubled)
                shown.copy(position = turnedToDoubler(shown.position), analysis = null) else shown
        }
        // Replaces the whole state except settings; an empty pick is finished at once.
        _state.update {
            QuizState(loading = false, settings = it.settings, queue = queue, total = queue.size,
                finished = queue.isEmpty(), friend = friend, detached = detached,
                gameTitle = gameTitle, setQuiz = set != null, theirs = theirs,
                theirView = game?.theirView ?: TheirView.COLOUR)
        }
        show()
    }

    /** Queues the next cards that lack a fresh analysis and starts the
     *  look-ahead worker if it is not running. */
    private fun lookAhead() {
        val st = _state.value
        if (st.finished) return
        val s = st.settings
        // aheadLimit counts the time since its previous call as one card's reading time, so each
        // lookAhead call stands for one card shown.
        val limit = aheadLimit()
        if (limit == 0) return
        // The current card plus limit more: with limit 2, the first three cards are checked.
        val next = st.queue.take(limit + 1)
        val need = next.filter {
            !refreshed.containsKey(it.id) && (it.analysis == null || staleAnalysis(it, s))
        }
        if (need.isEmpty()) return
        for (sp in need) {
            val d = CompletableDeferred<PositionAnalysis?>()
            refreshed[sp.id] = d
            aheadQueue.addLast(sp to d)
        }
        aheadTotal += need.size
        AppLog.i("Quiz look-ahead: ${need.size} of the next ${next.size} cards to analyze (" +
            need.joinToString { lookAheadLabel(it) } + ")")
        publishAhead()
        // A running worker picks up the new entries itself, because it loops until the queue is
        // empty.
        if (aheadJob?.isActive != true) {
            aheadJob = viewModelScope.launch { runAhead() }
        }
    }

    /** Analyzes the queued look-ahead cards one at a time, waiting while an
     *  answer is being judged. Each finished card completes its waiter with
     *  the analysis, or null when it failed; a card preempted by an answer is
     *  analyzed again. */
    private suspend fun runAhead() {
        while (true) {
            // Wait until no answer is being judged.
            judging.first { !it }
            // Peeks without removing, so a card that is cut short is retried from the head.
            val (sp, waiter) = aheadQueue.firstOrNull() ?: break
            val s = _state.value.settings
            // With the engine not in a game the card uses the main slot, otherwise the background
            // slot.
            val main = !app.engine.inGame
            val t0 = System.nanoTime() / 1_000_000
            val ctx = EngineLabel("Quiz look-ahead: card ${sp.id}", true, main && s.quizAnswerFirst)
            val a = try {
                withContext(ctx) { runAheadAnalysis(main, sp, s) }
            } catch (e: CancellationException) {
                // Cancelled: release this card's waiter before rethrowing.
                waiter.complete(null)
                throw e
            } catch (e: Exception) {
                AppLog.error("Quiz look-ahead: card ${sp.id} (${sp.position.xgid}) failed", e)
                null
            }
            val ms = System.nanoTime() / 1_000_000 - t0
            // The waiter stays open and the card stays first; the loop waits out the judging, then
            // analyzes it again.
            if (ctx.preempted) {
                AppLog.i("Quiz look-ahead: card ${sp.id} stopped after $ms ms for an answer, analyzed again after it")
                continue
            }
            if (a != null) {
                // Moving average weighting the new time 0.2, seeded by the first success: 1000 ms
                // then 2000 ms gives 1200. Failed cards are not timed.
                aheadMs = if (aheadTimed == 0) ms.toDouble() else aheadMs * 0.8 + ms * 0.2
                aheadTimed++
                // Store the analysis before the waiter is released.
                try {
                    keepAnalysis(sp.id, a)
                } catch (e: Throwable) {
                    AppLog.error("Quiz look-ahead: keeping card ${sp.id}'s analysis failed", e)
                }
                val ctxLabel = if (main) "main" else "background"
                AppLog.i("Quiz look-ahead: card ${sp.id} analyzed in $ms ms in the $ctxLabel slot: ${a.label}")
            }
            waiter.complete(a)
            aheadQueue.removeFirstOrNull()
            publishAhead()
        }
        // Queue drained: clear the published total.
        aheadTotal = 0
        publishAhead()
    }

    /** How many upcoming cards the look-ahead works ahead: the user's setting,
     *  capped at three while analysis takes longer per card than the reader
     *  spends on one. Both paces are moving averages of measured times. */
    private fun aheadLimit(): Int {
        val now = System.nanoTime() / 1_000_000
        if (shownAt > 0) {
            val lived = (now - shownAt).toDouble()
            // Weights the new time 0.3: 10000 ms then 4000 ms gives 8800.
            cardMs = if (cardMs == 0.0) lived else cardMs * 0.7 + lived * 0.3
        }
        shownAt = now
        // Needs two timed analyses first: with setting 6, analysis 9000 ms and reading 8000 ms,
        // the limit drops to 3, while a setting of 2 stays 2.
        val behind = aheadTimed >= 2 && cardMs > 0 && aheadMs > cardMs
        // Negative settings count as 0, which makes lookAhead stop early.
        val limit = _state.value.settings.quizLookAhead.coerceAtLeast(0)
            .let { if (behind) minOf(it, AHEAD_BEHIND) else it }
        if (limit != limitLogged) {
            limitLogged = limit
            val why = if (behind) "behind" else "keeping up"
            AppLog.i("Quiz look-ahead: $why (analysis ${aheadMs.toLong()} ms a card, you ${cardMs.toLong()} ms): $limit cards ahead")
        }
        return limit
    }

    /*
     * Runs a quiz over saved positions. It shows the current card, turns taps, drags and dice taps
     * into move steps, and gets engine analysis for each card. Upcoming cards wait in a look-ahead
     * queue of card and deferred pairs. When a card is shown, promote takes it out of that queue and
     * analyzes it at once, completing the same deferred so anyone waiting gets the result. Progress is
     * published to app.work under "quiz" and torn down by stopAhead when the round finishes or the
     * view model is cleared.
     */

    // Moves a card waiting in the look-ahead queue into the main analysis slot.
    private fun promote(sp: SavedPosition) {
        val i = aheadQueue.indexOfFirst { it.first.id == sp.id }
        // A card that is not queued has nothing to promote.
        if (i < 0) return
        // While the look-ahead job is active, the head of the queue is left to that job.
        if (i == 0 && aheadJob?.isActive == true) return
        // Removing the entry before launching keeps the look-ahead from reaching this card, and
        // publishAhead then shows the smaller count.
        val (card, d) = aheadQueue.removeAt(i)
        publishAhead()
        AppLog.i("Quiz: card ${sp.id} taken from the look-ahead queue to the main analysis")
        viewModelScope.launch {
            val s = _state.value.settings
            // Milliseconds from the monotonic nanoTime clock.
            val t0 = System.nanoTime() / 1_000_000
            val a = runCatching {
                withContext(EngineLabel("Quiz: card ${card.id} (the card shown)")) {
                    analyzePromoted(card, s)
                }
            }
                .onFailure {
                    // On cancellation the deferred is completed with null so waiters do not hang,
                    // and the exception is rethrown so the coroutine still ends as cancelled.
                    if (it is CancellationException) {
                        d.complete(null)
                        throw it
                    }
                    AppLog.error("Quiz: card ${card.id} failed", it)
                }
                .getOrNull()
            // A failure to keep the analysis is swallowed so the deferred below is still
            // completed.
            a?.let { runCatching { keepAnalysis(card.id, it) } }
            AppLog.i("Quiz: card ${card.id} analyzed in the main slot in ${System.nanoTime() / 1_000_000 - t0} ms: ${a?.label}")
            // Completes with null when the analysis failed for a reason other than cancellation.
            d.complete(a)
        }
    }

    /**
     * Each deferred is completed exactly once, either by analysis or with null by stopAhead.
     */

    private fun publishAhead() {
        val left = aheadQueue.size
        if (left == 0) {
            app.work.remove(AHEAD_KEY)
            return
        }
        // The total never drops below the cards left. The time estimate is given only after three
        // cards were timed: 850.0 ms per card with 4 left gives 3400 ms.
        app.work.put(
            WorkItem(AHEAD_KEY, WorkKind.QUIZ, "Quiz look-ahead", left, maxOf(aheadTotal, left),
                if (aheadTimed >= 3) (aheadMs * left).toLong() else null,
            ) { stopAhead("stopped from Data and help") },
        )
    }

    private fun stopAhead(why: String) {
        // Repeated calls are harmless: with nothing queued and no active job it returns without
        // logging.
        if (aheadQueue.isEmpty() && aheadJob?.isActive != true) return
        AppLog.i("Quiz look-ahead $why (${aheadQueue.size} cards not reached)")
        aheadJob?.cancel()
        aheadJob = null
        // Completing with null releases anything awaiting these cards.
        for ((sp, d) in aheadQueue) { d.complete(null); refreshed.remove(sp.id) }
        aheadQueue.clear()
        aheadTotal = 0
        publishAhead()
    }

    override fun onCleared() {
        stopAhead("ended: the quiz was closed")
        super.onCleared()
    }

    fun finish() {
        stopAhead("ended with the round")
        // Current card and result are read before the queue is emptied. The last card goes into
        // history only if it was answered.
        val st = _state.value
        val cur = st.current; val r = st.result
        _state.update {
            it.copy(queue = emptyList(), result = null, finished = true,
                history = if (cur != null && r != null) it.history + QuizCard(cur, r) else it.history,
                viewing = null)
        }
    }

    private fun show() {
        val sp = _state.value.current ?: return
        val p = sp.position ?: return
        val d = p.dice
        // Dice 6-3 give MoveOptions(board, 0, 6, 3); without dice there is no move to build.
        options = if (d != null) MoveOptions(p.board, 0, d.d1, d.d2) else null
        val opts = options
        AppLog.i("Quiz: card ${sp.id} shown, ${p.xgid}")
        // The shown card leaves the look-ahead queue before lookAhead runs again.
        _state.value.current?.let {
            promote(it)
            refreshAnalysis(it, _state.value.settings)
        }
        lookAhead()
        _state.update { s ->
            s.copy(board = p.board, steps = emptyList(),
                movable = opts?.movableFrom(emptyList()) ?: emptySet(),
                diceOrder = d?.highFirst ?: emptyList(),
                diceDim = d?.highFirst?.map { 0f } ?: emptyList(),
                moveComplete = opts != null && !opts.canMove,
                result = null,
                view = ReviewView.ARROWS,
                candidate = null,
                message = null)
        }
    }

    fun tap(target: Int) {
        val st = _state.value
        val opts = options ?: return
        // Input is ignored while busy, after a result, or once the move is complete.
        if (st.busy || st.result != null || st.moveComplete) return
        val start = st.current?.position?.board ?: return
        // Target -1 bears checkers off.
        if (target == -1) {
            // The first bear-off play from the starting board is used; none means a flash.
            val play = TapPlays.bearOffMost(start, 0, opts.distinctMoves).firstOrNull()
            if (play == null) flash() else apply(play.steps)
            return
        }
        // A tap on an empty point other than 24 tries to make that point.
        if (target != 24 && st.board.count(0, target) == 0) {
            // The play is searched from the starting board with the steps made so far.
            val play = TapPlays.makePoint(start, 0, opts.distinctMoves, target, st.steps).firstOrNull()
            AppLog.i("Quiz: tap on point $target to make it: ${play?.steps?.joinToString(" ") ?: "no play makes it"}")
            if (play == null) flash() else apply(play.steps)
            return
        }
        // Otherwise one step per tap, using the dice in their shown order.
        val step = opts.tapStep(st.steps, target, st.diceOrder)
        if (step == null) flash() else apply(st.steps + step)
    }

    fun drag(from: Int, to: Int) {
        val st = _state.value
        val opts = options ?: return
        if (st.busy || st.result != null || st.moveComplete) return
        if (from !in st.movable) return
        // A drop on a point with no chain of steps from the source does nothing.
        val chain = opts.destinations(st.steps, from)[to] ?: return
        apply(st.steps + chain)
    }

    fun tapDice() {
        val st = _state.value
        // The dice tap has priority order: step forward while viewing, go to the next card after a
        // result, finish a complete move, or else swap the dice order ([6,3] to [3,6]) and
        // recompute the dimming.
        if (st.viewing != null) { forward(); return }
        if (st.result != null && !st.busy) { next(); return }
        val opts = options ?: return
        if (st.busy || st.result != null) return
        if (st.moveComplete) { done(); return }
        val flipped = st.diceOrder.reversed()
        _state.update { it.copy(diceOrder = flipped, diceDim = dim(opts, it.steps, flipped, false)) }
    }

    fun undo() {
        val st = _state.value
        if (st.steps.isEmpty() || st.busy || st.result != null) return
        // Undo replays the remaining steps through apply rather than reverting the board directly.
        apply(st.steps.dropLast(1))
    }



    private fun apply(steps: List<Step>) {
        val opts = options ?: return
        val poss = _state.value.current?.position ?: return
        // The board is rebuilt from the problem's starting board on every call, so steps must be
        // the whole move so far, not just the newest step.
        val board = steps.fold(poss.board) { b, s -> b.applyStep(0, s) }
        val complete = opts.isComplete(steps)
        _state.update {
            it.copy(
                steps = steps,
                movable = if (complete) emptySet() else opts.movableFrom(steps),
                board = board,
                diceDim = dim(opts, steps, it.diceOrder, complete),
                moveComplete = complete,
            )
        }
    }

    /** What to show beside the pips: each die's fade (1 = used).
     *  A double collapses to two dice that fill up as its four moves are used;
     *  singles follow the dice order. Cube-only positions have no dice to show. */
    private fun dim(opts: MoveOptions, steps: List<Step>, order: List<Int>, complete: Boolean): List<Float> {
        // Fewer than two dice in the order means a cube-only position, so no dice are shown.
        if (order.size < 2) return emptyList()
        // When no move is possible, both dice stay unfaded.
        if (!opts.canMove) return listOf(0f, 0f)
        if (complete) return listOf(1f, 1f)
        val used = opts.usedDice(steps)
        if (order[0] == order[1]) {
            // A double fills the first die over its first two moves, then the second; with three
            // moves used this gives [1.0, 0.5].
            return listOf(minOf(used.size, 2) / 2f, maxOf(0, used.size - 2) / 2f)
        }
        // Each die fades by its own value, so with order [5, 3] and a used 5 the result is [1.0,
        // 0.0].
        return order.map { if (it in used) 1f else 0f }
    }

    private fun flash() {
        _state.update { it.copy(diceError = true) }
        // The flash clears itself after 450 ms without blocking the caller.
        viewModelScope.launch {
            delay(450)
            _state.update { it.copy(diceError = false) }
        }
    }

    fun done() {
        val opts = options ?: return
        val st = _state.value
        // Refuses an unfinished move, a call while busy, or a second answer once a result is
        // shown.
        if (!st.moveComplete || st.busy || st.result != null) return
        // With no legal move, the empty move is what gets checked.
        answer(if (opts.canMove) Move(st.steps) else Move.NONE, null)
    }

    /** Answer the cube question of a cube-only position. */
    fun answerCube(k: DecisionKind) {
        val st = _state.value
        if (st.busy || st.result != null) return
        if (st.current?.position?.dice != null) return // not a cube-only position
        // THEN_DOUBLE quizzes keep the response and ask the double claim next.
        if (k.isResponse && st.settings.quizTheirCube == QuizTheirCube.THEN_DOUBLE) {
            _state.update { it.copy(firstCube = k) }
            return
        }
        answer(null, k)
    }

    /** The THEN_DOUBLE sequel: answers the double claim for the kept cube response. */
    fun answerDoubleClaim(right: Boolean) {
        val st = _state.value
        // Does nothing unless answerCube has first stored a response.
        val k = st.firstCube ?: return
        if (st.busy || st.result != null) return
        answer(null, k, claim = right)
    }

    /**
     * Full cube answer for a cube-only position: the answer's kind is checked along with the
     * answer itself.
     */
    fun answerCube(c: CubeAnswer, partial: Boolean = false) {
        val st = _state.value
        if (st.busy || st.result != null) return
        if (st.current?.position?.dice != null) return // not a cube-only position
        answer(null, c.kind, c, partial)
    }

    /**
     * Saves the analysis of a problem: to the set when running one, otherwise to the positions,
     * except for a detached position.
     */
    private suspend fun keepAnalysis(id: Long, a: PositionAnalysis) {
        // A running set takes precedence over the detached flag.
        when {
            set != null -> app.sets.setAnalysis(id, a)
            detached -> {}
            else -> app.positions.setAnalysis(id, a)
        }
    }


    /*
     * Holds the state of a quiz over saved positions and grades each answer the player gives. An
     * answer starts a coroutine that first gets an analysis: a pending refresh, then the saved one,
     * then a fresh engine run. The answer is then judged against that analysis and the result
     * recorded. When the quiz keeps results, the card's verdict, trend and labels are stored, and it
     * may be learned or removed. Answer counters and the shown result are published through one state
     * flow, and the judging flag tracks the running job.
     */

    private fun answer(move: Move?, cube: DecisionKind?, cubeAnswer: CubeAnswer? = null, partial: Boolean = false, claim: Boolean? = null) {
        // Without a current card, nothing is marked as analyzing and no job starts.
        val sp = _state.value.current ?: return
        val p = sp.position
        val s = _state.value.settings
        _state.update { it.copy(busy = true, slow = false) }
        judging.value = true
        work = viewModelScope.launch {
            // Clearing the flag on completion rather than at the end of the block also covers
            // cancellation and thrown errors.
            currentCoroutineContext()[Job]?.invokeOnCompletion { judging.value = false }
            val t0 = System.nanoTime() / 1_000_000
            val dog = watchdog("answer to position ${sp.id} (${p.xgid})")
            AppLog.i(
                "Quiz: answer to position ${sp.id}" +
                    if (sp.analysis == null) ", analyzing it first" else ", saved analysis ${sp.analysis?.label}"
            )
            try {
                refreshAnalysis(sp, s)
                // A card still in the look-ahead queue waits there until this answer is judged, so
                // its deferred is not awaited: the answer analyzes the card itself.
                val fresh = refreshed[sp.id]?.takeUnless { d -> aheadQueue.any { it.second === d } }
                    ?.await()?.also { keepAnalysis(sp.id, it) }
                // The engine runs only when neither a refreshed nor a saved analysis exists, and
                // its result is kept just like a refreshed one.
                val a = fresh ?: sp.analysis ?: withContext(
                    EngineLabel("Quiz: analyzing card ${sp.id} for your answer", preempts = true)
                ) {
                    analyzeAnswer(p, s, sp)
                }?.also { keepAnalysis(sp.id, it) } ?: error("the engine gave no analysis")
                AppLog.i("Quiz: position ${sp.id} analyzed in ${System.nanoTime() / 1_000_000 - t0} ms")
                // The error is divided by this factor before it is recorded or totalled; a factor
                // of 2 turns an error of 0.12 into 0.06.
                val factor = factorOf(p)
                // Stays null without a cube answer; for a partial one, withBestResponse fills in
                // the rest from its double choice.
                val asked = cubeAnswer?.let { if (partial) withBestResponse(p, a, it.double) else it }
                val judged = judge(sp, a, move, cube, asked, s, null)
                val given = MyAnswer(move, cube)
                val asJudged = judged.withAsked(p, a, s, if (partial) cubeAnswer else null, claim)
                // A trend compares the cost of the previous answer (or, failing that, the played
                // move) with this answer's error. It exists only when results are kept.
                val trend = if (keep) {
                    Labels.trend(
                        (sp.lastAnswer ?: sp.played)?.let { answerCost(p, a, it, s) },
                        if (move != null) judged.error else answerError(p, a, given),
                        asJudged.right,
                    )
                } else null
                val result = asJudged.copy(trend = trend)
                // Only a kept quiz persists the result; otherwise entity and counted stay null.
                val entity = if (keep) app.positions.setResult(sp.id, result.verdict, given, trend) else null
                // Old trend labels give way to the new one.
                val counted = entity?.let {
                    sp.copy(
                        entity = it,
                        analysis = a,
                        labels = sp.labels.filterNotTo(HashSet()) { k -> Labels.isTrend(k) } + listOfNotNull(trend?.name),
                        lastAnswer = given,
                    )
                }
                counted?.let { latest[sp.id] = it }
                // Stats are recorded for kept cards, and also for unkept cards in a game quiz that
                // is not a friend's; any other quiz records nothing here.
                if (counted != null) {
                    app.positions.recordAnswer(
                        sp.id, result.verdict, result.error / factor, p.dice == null, p.setup.matchLength > 0,
                        at = System.currentTimeMillis(), answer = given,
                    )
                } else if (game != null && !game.friend) {
                    app.positions.recordAnswer(
                        sp.id, result.verdict, result.error / factor, p.dice == null, p.setup.matchLength > 0,
                        at = System.currentTimeMillis(), answer = given,
                    )
                }
                if (set != null && !set.friend) {
                    app.sets.setLast(sp.id, result.verdict, given)
                }
                // When no entry was stored just above, stores a copy built from the original card,
                // so latest gets an entry even when results are not kept.
                if (counted == null) latest[sp.id] = sp.copy(
                    entity = sp.entity.copy(
                        lastRight = result.verdict == QuizVerdict.RIGHT,
                        lastNeutral = result.verdict == QuizVerdict.NEUTRAL,
                    ),
                    analysis = a,
                    lastAnswer = given,
                )
                // Detached quizzes skip the lookup, so cards there never count as favourites.
                val favourite = !detached && app.positions.isFavourite(sp.id)
                // A card answered well often enough leaves the quiz, unless it is a favourite.
                val remove = counted != null && !result.neutral && s.quizAutoDelete &&
                    counted.quizBalance >= s.quizDeleteAt && !favourite
                // With quizDeleteAt at 3, a kept card whose balance reaches 3 after a non-neutral
                // answer leaves the quiz.
                if (remove) {
                    if (s.quizLearned) {
                        app.positions.learn(sp.id, s.learnedKeep)
                    } else {
                        app.positions.remove(sp.id)
                    }
                    // Recorded whether the card was learned or deleted.
                    gone += sp.id
                }
                val played = sp.played?.let { answerWithError(p, a, it, s.errorUnit) }
                _state.update { st ->
                    val shown = result.copy(
                        played = played,
                        counts = counted?.let { quizCountText(it) },
                        deleted = remove,
                        favourite = favourite,
                    )
                    st.copy(
                        queue = if (counted != null && st.queue.firstOrNull()?.id == sp.id) {
                            listOf(counted) + st.queue.drop(1)
                        } else st.queue,
                        board = p.board,
                        busy = false,
                        result = shown,
                        answered = st.answered + 1,
                        right = st.right + if (result.right) 1 else 0,
                        neutral = st.neutral + if (result.neutral) 1 else 0,
                        totalError = st.totalError + result.error / factor,
                        deleted = st.deleted + if (remove) 1 else 0,
                        learned = st.learned + if (remove) 1 else 0,
                    )
                }
            } catch (e: Exception) {
                // Rethrowing lets the coroutine finish as cancelled instead of showing an error.
                if (e is CancellationException) throw e
                AppLog.error("Quiz analysis failed", e)
                _state.update { it.copy(busy = false, message = "Analysis failed: ${e.message}") }
            } finally {
                // Runs on success, failure and cancellation, so the watchdog never outlives the
                // job and the stalled flag is always reset.
                dog.cancel()
                _state.update { it.copy(slow = false) }
            }
        }
    }

    /*
     * Judges quiz answers on saved backgammon positions against engine analysis and turns each one
     * into a QuizResult. Cube answers are scored by their cube error, and checker plays by their
     * equity loss against the top candidate. Both are scaled by the position's factor, and a saved
     * answer of the player's overrides the threshold verdict from the settings. When the analysis does
     * not list a played move, the engine evaluates it. withAsked then adjusts a finished result, and
     * stopWaiting ends an engine wait through the shared work job and state.
     */

    /*
     * A one-shot timer that logs pending engine work and sets taking.
     */
    /** Watches a wait on the engine for [what]. */
    /** After a minute of waiting, logs which engine calls are running or queued and flags the wait in the state. */
    private fun watchdog(what: String): Job =
        viewModelScope.launch {
            // If the caller cancels this coroutine during the delay, nothing is logged.
            delay(60_000)
            // An empty activity list is logged as "none".
            val jobs = app.engine.activity.value.joinToString { it.kind.name }.ifEmpty { "none" }
            AppLog.i("Quiz: still waiting after 60 s: $what; engine calls running or queued: $jobs")
            _state.update { it.copy(slow = true) }
        }

    fun stopWaiting() {
        AppLog.i("Quiz: stopped by the user after waiting")
        // Both the engine's search and the job waiting on it are halted.
        app.engine.stopSearch()
        work?.cancel()
        work = null
        // All three wait flags are cleared together so the screen returns to idle with a "Stopped."
        // status.
        _state.update {
            it.copy(
                busy = false,
                reanalyzing = false,
                slow = false,
                message = "Stopped.",
            )
        }
    }

    /** Judges one answer against the engine. */
    private suspend fun judge(
        sp: SavedPosition,
        a: PositionAnalysis,
        move: Move?,
        cube: DecisionKind?,
        cubeAnswer: CubeAnswer?,
        s: Settings,
        engine: EngineKind?,
    ): QuizResult {
        val p = sp.position
        // Errors are multiplied by this factor, so a 0.05 error with a factor of 2 scores 0.10.
        val factor = factorOf(p)
        // The library average is fetched only when the verdict settings use it.
        val average = if (s.quizNeedsAverage) libraryAverageError(app) else null
        // A null move marks a cube answer, so cube must be set whenever cubeAnswer is null or the !!
        // throws.
        if (move == null) {
            val error =
                (if (cubeAnswer != null) cubeAnswerError(p, a, cubeAnswer)
                else cubeError(p, a, cube!!)) ?: 0f
            // A missing error counts as no loss.
            val scaledError = error * factor
            val mine = sp.answer?.cube
            /** A saved answer compares whole when both it and the given answer carry a cube answer,
        and only on the decision otherwise. */
            val mineLogical = sp.answer?.let { it.cubeAnswer() }
            val verdict =
                when {
                    // If the saved answer yields no logical cube answer, this case is skipped and the next
                    // one compares only the decision kind.
                    mine != null && mineLogical != null && cubeAnswer != null ->
                        if (mineLogical == cubeAnswer) QuizVerdict.RIGHT else QuizVerdict.WRONG
                    mine != null -> if (mine == cube) QuizVerdict.RIGHT else QuizVerdict.WRONG
                    else -> s.quizVerdict(scaledError, average)
                }
            // The best full cube answer is looked up only when a full answer was given, and otherwise
            // the best decision kind is used.
            val bestCubeAnswer = if (cubeAnswer != null) bestCubeAnswer(p, a) else null
            return QuizResult(
                right = verdict == QuizVerdict.RIGHT,
                neutral = verdict == QuizVerdict.NEUTRAL,
                error = scaledError,
                severity = XgRules.severity(scaledError),
                cube = cube,
                cubeAnswer = cubeAnswer,
                bestCube = bestCubeAnswer?.kind ?: bestCube(p, a),
                bestCubeAnswer = bestCubeAnswer,
                mine = sp.answer?.let { answerText(p, it) },
                factor = factor,
                analysis = a,
            )
        }
        // The checker branch requires a checker analysis, and the !! throws when there is none.
        val c = a.checker!!
        /** The engine's best play is the top candidate. */
        val best = c.candidates.firstOrNull()
        val played = playedEquity(p, c, move, s, engine)
        /** Loss against the best play, scaled by the position's factor and never negative. */
        val equityLoss =
            played?.let { ((c.bestEquity - it) * factor).coerceAtLeast(0f) } ?: 0f
        val mine = sp.answer?.move
        val verdict =
            when {
                // Applying both moves to the board counts two moves that reach the same position as the
                // same answer.
                mine != null ->
                    if (p.board.applyMove(0, mine) == p.board.applyMove(0, move)) QuizVerdict.RIGHT
                    else QuizVerdict.WRONG
                else -> s.quizVerdict(equityLoss, average)
            }
        return QuizResult(
            right = verdict == QuizVerdict.RIGHT,
            neutral = verdict == QuizVerdict.NEUTRAL,
            error = equityLoss,
            severity = XgRules.severity(equityLoss),
            move = move,
            bestMove = best?.move,
            bestEquity = best?.equity,
            factor = factor,
            mine = sp.answer?.let { answerText(p, it) },
            equity = played,
            analysis = a,
        )
    }

    /** The equity of a played move, taken from the analysis when it lists the move, else
      *  evaluated by the engine. */
    private suspend fun playedEquity(
        p: StudyPosition,
        c: CheckerAnalysis,
        move: Move,
        s: Settings,
        engine: EngineKind?,
    ): Float? =
        equityOf(p, c, move)
            ?: if (c.candidates.isEmpty()) null
            else
                app.engine.run(engine, Waiting.ANALYSIS) {
                    // A match length above 0 makes the evaluation use match play.
                    analyzePlayedEquity(c, s, p, move, it)
                }

    /** The cost of the player's saved answer, or null when it cannot be analyzed. */
    private suspend fun answerCost(
        p: StudyPosition,
        a: PositionAnalysis,
        ans: MyAnswer,
        s: Settings,
    ): Float? {
        // An error that the analysis already gives for the saved answer is returned directly.
        answerError(p, a, ans)?.let {
            return it
        }
        val move = ans.move ?: return null
        val c = a.checker ?: return null
        /** A checker answer on a position without dice cannot be evaluated. */
        if (p.dice == null) return null
        return runCatching { playedEquity(p, c, move, s, null) }
            .onFailure {
                // Cancellation is rethrown so that a stopped wait is not logged as a failed analysis.
                if (it is CancellationException) throw it
                AppLog.error("Quiz: the last answer could not be analyzed", it)
            }
            .getOrNull()
            ?.let { (c.bestEquity - it) * factorOf(p) }?.coerceAtLeast(0f)
    }

    /** Folds the partial cube answer and the double claim into a result. */
    private fun QuizResult.withAsked(
        p: StudyPosition,
        a: PositionAnalysis,
        s: Settings,
        partialOf: CubeAnswer?,
        claim: Boolean?,
    ): QuizResult {
        var r = this
        if (partialOf != null) {
            val best = bestCubeAnswer(p, a)
            // A double is always labelled "Double", and a non-double shows its own label only under the
            // THREE setting.
            val three = s.quizMyCube == QuizMyCube.THREE
            r =
                r.copy(
                    youText =
                        if (partialOf.double) "Double" else if (three) partialOf.label else "No double",
                    bestText =
                        best?.let { if (it.double) "Double" else if (three) it.label else "No double" },
                )
        }
        if (claim != null) {
            val doubles = doubleWasRight(p, a)
            /** Without an engine verdict on the double, the claim counts as right. */
            val wasRight = doubles == null || doubles == claim
            r =
                r.copy(
                    right = r.right && wasRight,
                    neutral = r.neutral && wasRight,
                    doubleClaim = claim,
                    doubleRight = doubles,
                )
        }
        return r
    }

    /*
     * Keeps the state of a position quiz in one state flow and reruns the engine on the shown card
     * when asked. reanalyze reads that state, marks it busy and launches a coroutine that analyzes the
     * position, logs timing, stores the analysis, rejudges the saved answer and hands everything to
     * rejudge. cardToken is captured before the work starts and compared afterwards, so a late failure
     * on an old card sets no error. The work field holds the running job.
     */

    /**
     * Analyzes the shown position again with the engine and depths of [r], stores
     * the new analysis and rejudges the saved answer against it.
     */
    fun reanalyze(r: ReanalyzeRequest) {
        // The method returns without doing anything unless there is a result and a current
        // position. It also returns if a reanalysis is already running, so a repeated request
        // cannot start a second job.
        val shown = _state.value
        val result = shown.result ?: return
        val position = shown.current ?: return
        if (shown.reanalyzing) return
        val settings = shown.settings
        // Captured before launching. Later comparisons with cardToken show whether the same card
        // is still shown.
        val token = cardToken
        _state.update { it.copy(reanalyzing = true, slow = false, message = null) }
        work = viewModelScope.launch {
            // Milliseconds from the monotonic clock, used only for the timing log.
            val started = System.nanoTime() / 1000000
            val watchdog = watchdog("analyze again of position ${position.id} (${position.position.xgid})")
            AppLog.i(
                "Quiz: analyze again, position ${position.id}, " +
                    "${r.engine.label} ${r.checker.label()} / " +
                    "${r.cube.label(true)}, ${position.position.xgid}",
            )
            try {
                val p = position.position
                // The kept moves plus the answer's move, so the analysis covers them.
                val moves = keepMoves(position) + listOfNotNull(result.move)
                val fresh = analyzePosition(
                    app, p, r.engine, r.checker, r.cube,
                    Waiting.ANALYSIS, moves,
                ) ?: error("the engine gave no analysis")

                val took = System.nanoTime() / 1000000 - started
                AppLog.i(
                    "Quiz: analyze again of position ${position.id} done in $took ms" +
                        if (token == cardToken) "" else " (the quiz had moved on)",
                )

                // Store the analysis only while the position is still in the library
                // and the quiz is not detached.
                val attached = !result.deleted && result.removed == null && !detached
                if (attached) app.positions.setAnalysis(position.id, fresh)
                // The set's copy is updated too.
                if (set != null) app.sets.setAnalysis(position.id, fresh)

                // Rejudge the saved answer against the new analysis.
                var saved: SavedAnswerNote? = null
                val answer = position.answer
                if (answer != null && attached) {
                    val cost = answerCost(p, fresh, answer, settings)
                    if (cost != null) {
                        // The library average is fetched only when the verdict rule needs it.
                        val average = if (settings.quizNeedsAverage) libraryAverageError(app) else null
                        val verdict = settings.quizVerdict(cost, average)
                        // A right answer needs no note.
                        if (verdict != QuizVerdict.RIGHT) {
                            // The note keeps the answer as text and its cost divided by factorOf
                            // of the position.
                            saved = SavedAnswerNote(
                                answerText(p, answer),
                                cost / factorOf(p),
                            )
                        }
                    }
                }

                rejudge(
                    position, fresh, result, r.engine,
                    "Analyzed again: ${fresh.label}.",
                    saved,
                    token,
                )
                AppLog.i("Quiz: position ${position.id} judged again")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends as cancelled instead of
                // showing an analysis error.
                if (e is CancellationException) throw e
                AppLog.error("Quiz analysis failed", e)
                // An error from a card that is no longer shown is only logged.
                if (token == cardToken) {
                    _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
                }
            } finally {
                // The watchdog is cancelled on success, failure and cancellation alike, so it
                // cannot fire after the work has ended.
                watchdog.cancel()
                _state.update { it.copy(slow = false) }
            }
        }
    }

    /*
     * Holds the quiz screen's state and re-grades an already judged card against a given analysis.
     * rejudge rebuilds the cube answer that was asked, grades the old move and cube answer again, and
     * writes a changed verdict to the Sets score and the library when this run allows it. It then
     * merges the new result into the state flow, either on the card still shown or on its history row.
     */

    // Re-judges an already-graded quiz card on the same answer, stores a changed verdict and refreshes
    // the quiz state. A [token] that no longer matches [cardToken] means the card is no longer shown,
    // so only its history row and queue entry are refreshed.
    private suspend fun rejudge(
        sp: SavedPosition,
        analysis: PositionAnalysis,
        old: QuizResult,
        self: EngineKind?,
        notice: String,
        oldAnswer: SavedAnswerNote?,
        token: Int,
    ) {
        // This snapshot is read only for settings; counters are recomputed from the state inside
        // update.
        val cur = _state.value
        val pos = sp.position
        // Only a question this run answered (not deleted, removed or detached) goes back to the library.
        val countQuiz = !old.deleted && old.removed == null && !detached
        // After a partial answer, the cube answer is asked again with the best response to its double.
        val partialOf = old.cubeAnswer.takeIf { old.youText != null }
        // If withBestResponse gives null, the original cube answer is kept. Without a partial
        // answer, partialOf is null and asked is always old.cubeAnswer.
        val asked = partialOf?.let { withBestResponse(pos, analysis, it.double) ?: old.cubeAnswer } ?: old.cubeAnswer
        val fresh = judge(
            sp.copy(analysis = analysis), analysis, old.move, old.cube, asked, cur.settings, self,
        )
        val result = fresh.withAsked(pos, analysis, cur.settings, partialOf, old.doubleClaim)
        // flipped gates both stores and the extra sentence in the message.
        val flipped = result.verdict != old.verdict
        // The run's Sets score must track the corrected verdict.
        if (set != null && !set.friend && flipped) {
            app.sets.setLast(sp.id, result.verdict, MyAnswer(old.move, old.cube))
        }
        // A changed verdict updates the library entry too.
        val corrected = if (countQuiz && keep && flipped) {
            // A null return from fixResult leaves corrected null, so the card keeps old.counts and
            // the queue keeps its entity.
            app.positions.fixResult(sp.id, old.verdict, result.verdict)?.let { sp.copy(it) }
        } else null
        // The re-judged result keeps the old card's trend, flags, removal and note.
        val shown = result.copy(
            trend = old.trend,
            played = sp.played?.let { answerWithError(pos, analysis, it, cur.settings.errorUnit) },
            counts = corrected?.let { quizCountText(it) } ?: old.counts,
            deleted = old.deleted,
            learnedByHand = old.learnedByHand,
            favourite = old.favourite,
            removed = old.removed,
            savedNote = oldAnswer,
        )
        // Counters swap the old share for the new one. For example, with an old error of 0.4 and
        // factor 2, and a new error of 0.1 and factor 1, totalError drops by 0.2 and gains 0.1. If
        // the old result was right and the new one is not, right falls by 1.
        when {
            // The card was left: refresh its history row in place.
            token != cardToken -> _state.update { state -> state.copy(
                history = state.history.map {
                    // Every history row with this id gets the new analysis, not only the latest
                    // one.
                    if (it.position.id == sp.id) it.copy(it.position.copy(analysis = analysis), shown) else it
                },
                // Mirror into the in-memory queue too.
                queue = state.queue.map { q ->
                    if (q.id == sp.id) q.copy(corrected?.entity ?: q.entity, analysis = analysis) else q
                },
                right = state.right + (if (result.right) 1 else 0) - (if (old.right) 1 else 0),
                neutral = state.neutral + (if (result.neutral) 1 else 0) - (if (old.neutral) 1 else 0),
                totalError = state.totalError - old.error / old.factor + result.error / result.factor,
            ) }
            // The card is still shown: refresh the queue head, the result and the message.
            else -> _state.update { state -> state.copy(
                queue = state.queue.mapIndexed { i, q ->
                    if (i == 0) sp.copy(corrected?.entity ?: q.entity, analysis = analysis) else q
                },
                reanalyzing = false,
                result = shown,
                right = state.right + (if (result.right) 1 else 0) - (if (old.right) 1 else 0),
                neutral = state.neutral + (if (result.neutral) 1 else 0) - (if (old.neutral) 1 else 0),
                totalError = state.totalError - old.error / old.factor + result.error / result.factor,
                message = notice + (if (flipped) " The verdict changed." else ""),
            ) }
        }
    }


    /*
     * Runs the position quiz's checker-play deepening and holds the quiz state in a shared
     * MutableStateFlow. A request is checked against the current state, then flagged as reanalyzing.
     * The deepened analysis is computed in a viewModelScope coroutine, stored, and handed back for
     * re-judging. A card token captured before launch ties the running work to the card it started on.
     */

    /** Deepens candidate [i] of the current checker decision to full depth, stores the deeper
     *  analysis and re-judges the answer. On a past position the deepening goes to [deepenPast]. */
    fun deepenCandidate(i: Int) {
        val s = _state.value
        val v = s.viewing
        // Past positions take their own path, even when no current result exists.
        if (v != null) return deepenPast(v, i)
        val r = s.result ?: return
        val cur = s.current ?: return
        val checker = r.analysis.checker ?: return
        val cand = checker.candidates.getOrNull(i) ?: return
        val dice = cur.position.dice ?: return
        // Only one re-analysis runs at a time; a second request while one is running is dropped.
        if (s.reanalyzing) return
        // The first candidate's ply count counts as full depth: if it is at 3 plies and candidate
        // i is too, nothing is searched.
        if (cand.plies == checker.candidates.first().plies) {
            _state.update { it.copy(message = "That play is already searched to full depth.") }
            return
        }
        // The token is captured before launch so results from a card the user has left can be
        // ignored.
        val token = cardToken
        _state.update { it.copy(reanalyzing = true, slow = false, message = null) }
        work = viewModelScope.launch {
            val dog = watchdog("deepening a play of position ${cur.id} (${cur.position.xgid})")
            try {
            // The inner try handles failures, and the outer finally always stops the watchdog,
            // even on cancellation.
            try {
                val p = cur.position
                // Match and money play get their own cube depth, chosen by whether matchLength is
                // above 0.
                val cq = s.settings.cubeDepth(p.setup.matchLength > 0).code
                val full = deepenMove(app, null, p.board, 0, p.ctx(), dice, checker, cand.move, cq)
                val analysis = r.analysis.copy(checker = full)
                // The library copy is written only when the result is not deleted, has no removal
                // override and the quiz is not detached; the set copy is written whenever a set
                // scopes the quiz.
                if (!r.deleted && r.removed == null && !detached) app.positions.setAnalysis(cur.id, analysis)
                if (set != null) app.sets.setAnalysis(cur.id, analysis)
                val note = "Play searched to full depth."
                rejudge(cur, analysis, r, null, note, null, token)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled job ends instead of being reported as a
                // failed analysis.
                if (e is CancellationException) throw e
                AppLog.error("Quiz: deepening a play failed", e)
                if (token == cardToken) _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
            }
            } finally {
                dog.cancel()
                _state.update { it.copy(slow = false) }
            }
        }
    }

    /** Keeps the saved answer: clears the override on the current result. */
    fun keepSavedAnswer() {
        // A null result stays null.
        _state.update { st -> st.copy(result = st.result?.copy(removed = null)) }
    }

    /*
     * Runs a quiz over saved backgammon positions: a queue of cards, the current card with its judged
     * result, a history of answered cards and a transient message, all held in one QuizState flow.
     * `next` moves the current card into the history and advances the queue, while `back` and
     * `forward` only move a `viewing` index through that history. Work that suspends runs in
     * `viewModelScope` and sets `reanalyzing` while it runs, which blocks further edits. `cardToken`
     * lets that work detect that the user has since moved to another card.
     */

    /** Sets the saved answer to the best play (or clears it) and judges the card again. */
    fun changeSavedAnswer(toBest: Boolean) {
        val st = _state.value
        val old = st.result ?: return
        val sp = st.current ?: return
        // Only when the card has a saved answer note and nothing else is being analysed.
        if (old.savedNote == null || st.reanalyzing || detached) return
        val a = old.analysis
        val p = sp.position
        // The best checker play if there is one, else the best cube action or cube answer.
        val best = if (!toBest) null else a.checker?.candidates?.firstOrNull()?.let { MyAnswer(it.move) }
            ?: if (p.doubled) bestCube(p, a)?.let { MyAnswer(cube = it) }
            else cubeAnswerChoices(p).minByOrNull { my -> answerError(p, a, my) ?: Float.MAX_VALUE }
        // Nothing could be found to save, so the card is left untouched and `reanalyzing` is never
        // set.
        if (toBest && best == null) return
        val myAnswer = best
        val token = cardToken
        _state.update {
            it.copy(
                reanalyzing = true,
                message = null,
            )
        }
        viewModelScope.launch {
            try {
                app.positions.setAnswer(sp.id, myAnswer)
                val updated = sp.copy(answer = myAnswer)
                // Store the answer, then judge the card again against it.
                val notice = if (myAnswer == null) "Saved answer cleared." else "Saved answer: ${answerText(p, myAnswer)}."
                rejudge(updated, a, old, null, notice, null, token)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.error("Quiz: the saved answer could not be changed", e)
                // A failure on a card the user has already left must not overwrite the new card's
                // state.
                if (token == cardToken) {
                    _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
                }
            }
        }
    }

    fun next() {
        val st = _state.value
        val result = st.result ?: return
        val current = st.current ?: return
        val missed = result.verdict == QuizVerdict.WRONG
        // A missed position goes back to the end of the queue when repeats are on.
        val repeat = missed && st.settings.quizRepeat && !result.deleted && result.removed == null
        // For example, with queue [A, B, C] and A missed while repeats are on, the queue becomes
        // [B, C, A]; otherwise it becomes [B, C].
        val queue = st.queue.drop(1) + if (repeat) listOf(current) else emptyList()
        AppLog.i("Quiz: next after position ${current.id}" + if (st.reanalyzing) " (analyze again still running)" else "")
        // Bumped before the state changes, so a job still running for the old card sees a
        // mismatch.
        cardToken++
        _state.update {
            it.copy(
                queue = queue,
                reanalyzing = false,
                finished = queue.isEmpty(),
                history = it.history + QuizCard(current, result),
                viewing = null,
            )
        }
        if (queue.isNotEmpty()) show()
    }

    /** Searches a play of a past card to the depth of the best play. */
    private fun deepenPast(at: Int, i: Int) {
        val st = _state.value
        val card = st.history.getOrNull(at) ?: return
        val ch = card.result.analysis.checker ?: return
        val c = ch.candidates.getOrNull(i) ?: return
        val p = card.position.position
        val dice = p.dice ?: return
        if (st.reanalyzing) return
        // Only a candidate searched shallower than the first, best candidate can be deepened.
        if (c.plies == ch.candidates.first().plies) {
            _state.update { it.copy(message = "That play is already searched to full depth.") }
            return
        }
        _state.update {
            it.copy(
                reanalyzing = true,
                message = null,
            )
        }
        viewModelScope.launch { deepenPast(card, p, dice, ch, c, st, at) }
    }

    /*
     * Runs a full-depth search of one recorded play of an already answered card and writes the result
     * back to storage and quiz history. Only the checker part of the card's stored analysis is
     * replaced. The library and set writes are independent of each other, and the shared state flow is
     * then updated atomically. Failures other than cancellation are logged and shown to the user as a
     * message.
     */
    /**
     * Searches a past answered card's recorded play at full depth ([deepenMove]) and stores the
     * deepened checker analysis: in the library unless the view model is detached or the card is
     * deleted/removed, and in the current set if there is one. The history entry at [at] is then
     * updated with the new analysis.
     */
    private suspend fun deepenPast(
        card: QuizCard,
        p: StudyPosition,
        dice: Dice,
        ch: CheckerAnalysis,
        c: Candidate,
        st: QuizState,
        at: Int,
    ) {
        try {
            AppLog.i("Quiz: deepening a play of answered card ${card.position.id} (${p.xgid})")
            val fullChecker = deepenMove(
                app, null, p.board, 0, p.ctx(), dice, ch, c.move,
                st.settings.cubeDepth(p.setup.matchLength > 0).code,
            )
            val full = card.result.analysis.copy(checker = fullChecker)
            if (!detached && !card.result.deleted && card.result.removed == null) {
                app.positions.setAnalysis(card.position.id, full)
            }
            if (set != null) {
                app.sets.setAnalysis(card.position.id, full)
            }
            _state.update { s ->
                val h = s.history.toMutableList()
                // The size check means an index at or past the end of history leaves history unchanged
                // and only sets the message.
                if (at < h.size) h[at] = card.copy(result = card.result.copy(analysis = full))
                s.copy(message = "Play searched to full depth.", history = h, reanalyzing = false)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being reported as a failed analysis.
            if (e is CancellationException) throw e
            AppLog.error("Quiz: deepening a play of an answered card failed", e)
            _state.update { it.copy(reanalyzing = false, message = "Analysis failed: ${e.message}") }
        }
    }

    /** Steps back to the previous card in the history. */
    fun back() {
        _state.update {
            // A null `viewing` means the live card, so the first step back lands on the newest
            // history entry. With three entries it lands on index 2, and at index 0 it stays put.
            val at = it.viewing ?: it.history.size
            if (at <= 0) return@update it
            it.copy(viewing = at - 1, view = ReviewView.ARROWS, candidate = null)
        }
    }

    fun forward() {
        _state.update {
            val at = it.viewing ?: return@update it
            it.copy(
                viewing = if (at + 1 < it.history.size) at + 1 else null,
                view = ReviewView.ARROWS,
                candidate = null,
            )
        }
    }

    /** Files a saved position under the given set of folders. */
    fun moveToFolders(id: Long, folders: Set<Long>) {
        // In detached mode no saved position is changed.
        if (detached) return
        viewModelScope.launch {
            app.positions.setCategories(id, folders)
            _state.update {
                it.copy(
                    message = if (folders.isEmpty()) "Out of all folders." else "Moved.",
                )
            }
        }
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    fun setView(v: ReviewView) = _state.update { it.copy(view = v) }


    /*
     * Holds the quiz screen's state in one StateFlow and applies the user's delete, learn, favourite
     * and undo actions to the position on screen. Each action reads the current position and its
     * result from a state snapshot and returns early when the action does not apply. It then calls the
     * positions store in viewModelScope and mirrors the outcome locally: the result flags, the deleted
     * and learned counters, and the gone set of ids taken out of the quiz. A detached instance starts
     * without loading and ignores every action except candidate selection and undoDelete.
     */

    /** Pick (or clear) the chosen candidate index. */
    fun selectCandidate(i: Int?) = _state.update { it.copy(candidate = i) }

    /** Delete the current quiz position, keeping it so the delete can be undone. */
    fun deleteCurrent() {
        if (detached) return
        val st = _state.value
        val r = st.result ?: return
        val cur = st.current ?: return
        if (r.deleted || r.removed != null) return // already deleted — nothing to do
        viewModelScope.launch {
            // If the store returns null, nothing changes locally; the returned record is what
            // undoDelete later receives.
            val saved = app.positions.removeForUndo(cur.id) ?: return@launch
            gone.add(cur.id)
            _state.update {
                // Reflect the delete on the board result.
                val e = if (it.current?.id == cur.id) it.result?.copy(removed = saved) else it.result
                // lastDeleted keeps the record so an undo can be offered, and the deleted counter
                // grows by one.
                it.copy(result = e, lastRemoved = saved, deleted = it.deleted + 1)
            }
        }
    }

    /** Learn the current quiz position, or un-learn it again. A removed or favourite position is left
     *  alone, and a deleted one can only be un-learned when it was learned by hand. [resetCounters]
     *  restarts the position's counters when un-learning. */
    fun toggleLearned(resetCounters: Boolean = false) {
        if (detached) return
        val st = _state.value
        val r = st.result ?: return
        val cur = st.current ?: return
        // Because a favourite returns two lines below, reaching the launch with unlearn true means
        // the position was learned by hand.
        val unlearn = r.learnedByHand || r.favourite            // removing a hand-learn OR a favourite
        if (r.removed != null) return                           // already removed — nothing to undo
        if (r.favourite) return                                 // a favourite in the quiz must be unfavourited first
        if (r.deleted && !unlearn) return              // deleted and not learned by hand — nothing to undo
        viewModelScope.launch { toggleLearned(r, cur, resetCounters, st) }
    }

    /*
     * Flips a quiz card between learned and not learned in the position store and keeps the gone set
     * in step.
     */
    /** Marks the card as learned, or unlearns it when it was learned by hand, and updates the counts. */
    private suspend fun toggleLearned(result: QuizResult, sp: SavedPosition, resetCounters: Boolean, st: QuizState) {
        // The branch follows the flag on the passed result, so a card not yet learned by hand is
        // learned.
        if (!result.learnedByHand) {
            app.positions.learn(sp.id, st.settings.learnedKeep)
            gone += sp.id
        } else {
            app.positions.unlearn(listOf(sp.id), resetCounters)
            gone -= sp.id
        }
        // Both counters always move together: learning adds 1 to deleted and learned, and unlearning
        // subtracts 1.
        val plus = if (!result.learnedByHand) 1 else -1
        _state.update {
            it.copy(
                result = it.result?.copy(learnedByHand = !result.learnedByHand),
                deleted = it.deleted + plus,
                learned = it.learned + plus,
            )
        }
    }

    /** Put a learned position back into the quiz and reflect the un-learn on its history row.
     *  [resetCounters] is passed on to the repository. */
    fun putBack(id: Long, resetCounters: Boolean) {
        if (detached) return
        viewModelScope.launch {
            // resetCounters is passed through as given, without the plan or learnedAt check that
            // toggleLearned applies.
            app.positions.unlearn(listOf(id), resetCounters)
            gone.remove(id)
            _state.update {
                // Only the history row with this id that is marked deleted is cleared; other rows
                // stay as they are.
                val hist = it.history.map { c ->
                    if (c.position.id == id && c.result.deleted) c.copy(result = c.result.copy(deleted = false, learnedByHand = false)) else c
                }
                // maxOf keeps both counters from going below zero.
                it.copy(history = hist, deleted = maxOf(it.deleted - 1, 0), learned = maxOf(it.learned - 1, 0))
            }
        }
    }

    /**
     * Flips the favourite mark of the current position; removed positions are ignored, and deleted
     * ones are handled only when learned by hand.
     */
    fun toggleFavourite() {
        if (detached) return
        val st = _state.value
        val r = st.result ?: return
        val cur = st.current ?: return
        if (r.removed != null) return // already removed — nothing to mark
        if (r.deleted && !r.learnedByHand) return // a deleted position only when it was learned by hand
        viewModelScope.launch {
            app.positions.setFavourite(cur.id, !r.favourite)
            // Favouriting a hand-learned position brings it back into the quiz; mirror that locally.
            if (r.learnedByHand) gone.remove(cur.id)
            // A hand-learned position leaves the deleted and learned counts, so both drop by one.
            val dl = if (r.learnedByHand) 1 else 0
            _state.update {
                it.copy(
                    result = it.result?.copy(favourite = !r.favourite, deleted = false, learnedByHand = false),
                    deleted = it.deleted - dl, learned = it.learned - dl,
                )
            }
        }
    }

    /** Restore a deleted position and undo its delete in the local state. */
    fun undoDelete(d: DeletedPosition) {
        // Unlike the other actions, this runs even when detached.
        viewModelScope.launch {
            app.positions.restore(d)
            gone.remove(d.entity.id)
            // The result's removed record is cleared only when it is the same record being
            // restored.
            _state.update {
                it.copy(
                    lastRemoved = null,
                    deleted = maxOf(it.deleted - 1, 0),
                    result = if (it.result?.removed == d) it.result.copy(removed = null) else it.result,
                )
            }
        }
    }

    /** Look-ahead label of a position: its id, then its analysis label or "new". */
    private fun lookAheadLabel(it: SavedPosition): String =
        "${it.id}" + (if (it.analysis == null) " new" else " " + it.analysis.shownLabel)

    /** Equity of [move] as played, analyzed at [c]'s plies with the settings' cube depth. */
    private fun analyzePlayedEquity(c: CheckerAnalysis, s: Settings, p: StudyPosition, move: Move, run: SearchEngine): Float =
        MatchController(run, DiceSource.secure(), AnalysisSettings(c.plies, s.cubeDepth(p.setup.matchLength > 0).code)).analyzeChecker(p.board, p.ctx(), p.dice!!, move, c.plies).playedEquity

    /*
     * Runs the engine analysis again for one saved quiz card, inside a coroutine context labelled with
     * the card's id. Any failure other than cancellation is logged and gives null.
     */
    /**
     * Analyzes the saved position again under its own engine label; a failure other than
     * cancellation is logged and gives null.
     */
    private suspend fun analyzeAgain(sp: SavedPosition, settings: Settings): PositionAnalysis? =
        runCatching {
            // runCatching would also catch cancellation. onFailure therefore rethrows
            // CancellationException so that coroutine cancellation still propagates, and only other
            // errors are logged.
            withContext(EngineLabel("Quiz: card ${sp.id} analyzed again")) { analyzeAgainBlock(sp, settings) }
        }.onFailure { if (it is CancellationException) throw it else AppLog.error("Quiz: analyzing again failed", it) }.getOrNull()

    /**
     * Re-analyzes a saved card's position for the quiz with the given settings and returns the
     * refreshed analysis.
     */
    private suspend fun analyzeAgainBlock(sp: SavedPosition, s: Settings): PositionAnalysis? =
        analyzeForQuiz(app, sp.position, s, keepMoves(sp))

    /**
     * Analyzes the answered position for the quiz with the given settings, keeping the moves that
     * [existing] asks to keep.
     */
    private suspend fun analyzeAnswer(
        position: StudyPosition,
        settings: Settings,
        existing: SavedPosition,
    ): PositionAnalysis? = analyzeForQuiz(app, position, settings, keepMoves(existing))

    /**
     * Analyzes a just-promoted card's position for the quiz, keeping the moves the card asks to keep.
     */
    private suspend fun analyzePromoted(
        card: SavedPosition,
        s: Settings,
    ): PositionAnalysis? = analyzeForQuiz(app, card.position, s, keepMoves(card))

    /** Analyzes the saved position for the quiz: directly for the main card, else in the background. */
    private suspend fun runAheadAnalysis(main: Boolean, sp: SavedPosition, s: Settings): PositionAnalysis? =
        if (main) analyzeForQuiz(app, sp.position, s, keepMoves(sp))
        else analyzeForQuizInBackground(app, sp.position, s, keepMoves(sp))
}
