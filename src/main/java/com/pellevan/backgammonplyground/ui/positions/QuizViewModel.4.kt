/*
 * Runs a quiz over saved positions. It shows the current card, turns taps, drags and dice taps
 * into move steps, and gets engine analysis for each card. Upcoming cards wait in a look-ahead
 * queue of card and deferred pairs. When a card is shown, promote takes it out of that queue and
 * analyzes it at once, completing the same deferred so anyone waiting gets the result. Progress is
 * published to app.work under "quiz" and torn down by stopAhead when the round finishes or the
 * view model is cleared.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.MoveOptions
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.TapPlays
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.engine.WorkItem
import com.pellevan.backgammonplyground.engine.WorkKind
import com.pellevan.backgammonplyground.ui.review.ReviewView
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

class QuizViewModel(private val app: PlyGroundApp, private val set: SetQuizSpec?) : ViewModel() {

    private val _state = MutableStateFlow(QuizState(queue = emptyList(), index = 0, settings = Settings()))
    /**
     * Built by show from the current position's dice. It is null when the position has no dice,
     * which makes tap, drag and the dice flip return early.
     */
    private var options: MoveOptions? = null
    /**
     * Keyed by card id; stopAhead drops the entries of cards the look-ahead never reached.
     */
    private val refreshed = mutableMapOf<Long, Deferred<PositionAnalysis?>>()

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
                    Analyze.analysis(card.position, card.cube, card.atMatchPoint, s.decision)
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
    private val aheadQueue = ArrayDeque<Pair<SavedPosition, CompletableDeferred<PositionAnalysis?>>>()
    private var aheadJob: Job? = null
    private var aheadTotal = 0
    private var aheadMs = 0.0
    private var aheadTimed = 0

    private fun publishAhead() {
        val left = aheadQueue.size
        if (left == 0) {
            app.work.remove("quiz")
            return
        }
        // The total never drops below the cards left. The time estimate is given only after three
        // cards were timed: 850.0 ms per card with 4 left gives 3400 ms.
        app.work.put(
            WorkItem("quiz", WorkKind.QUIZ, "Quiz look-ahead", left, maxOf(aheadTotal, left),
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
            it.copy(queue = emptyList(), result = null, finished = true, showSummary = true,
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
                dim = d?.highFirst?.map { 0f } ?: emptyList(),
                cannotMove = opts != null && !opts.canMove,
                result = null,
                arrows = ReviewView.ARROWS,
                hint = null,
                analysis = null,
                notice = null)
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
        _state.update { it.copy(diceOrder = flipped, dim = dim(opts, it.steps, flipped, false)) }
    }

    fun undo() {
        val st = _state.value
        if (st.steps.isEmpty() || st.busy || st.result != null) return
        // Undo replays the remaining steps through apply rather than reverting the board directly.
        apply(st.steps.dropLast(1))
    }

}
