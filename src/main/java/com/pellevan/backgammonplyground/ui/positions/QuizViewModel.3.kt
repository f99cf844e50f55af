/*
 * Runs a position quiz: ask turns the picked saved positions into a card queue, optionally turning
 * doubled positions to the doubler's side, and publishes it in _state. lookAhead gives each
 * upcoming card that needs analysis a deferred in refreshed and queues it for one worker
 * coroutine, runAhead. runAhead analyzes cards one at a time, pausing while judging is true, and
 * completes each deferred. aheadLimit sets how far ahead to work by comparing the moving average
 * of analysis time per card with the reader's time per card.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.QuizTheirCube
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.engine.EngineLabel
import com.pellevan.backgammonplyground.ui.sets.SetQuizSpec

import java.util.concurrent.CancellationException

import kotlin.Pair
import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class QuizViewModel(
    private val app: PlyGroundApp,
    private val game: GameQuizSpec?,
    internal val set: SetQuizSpec?,
    internal val detached: Boolean,
    private val friend: Boolean,
) : ViewModel() {
    /**
     * Published as gamePending in every state that ask builds.
     */
    private var theirs: Set<Long> = emptySet()
    private var gameTitle: String? = null
    internal val _state = MutableStateFlow(
        QuizState(loading = true, settings = Settings(), queue = emptyList(), total = 0))
    private val seen = mutableSetOf<Long>()

    /**
     * Newest copy of each card by id; ask uses it to restore entity, labels and last answer.
     */
    private val latest = mutableMapOf<Long, SavedPosition>()
    /**
     * One deferred per card id ever queued; the entry stays after completion, so lookAhead never
     * queues a card twice.
     */
    private val refreshed = mutableMapOf<Long, Deferred<PositionAnalysis?>>()
    private val judging = MutableStateFlow(false)
    /**
     * The head is the card being analyzed; it is removed only after its waiter completes, so a
     * preempted card stays first.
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
                shown.copy(position = turnedToDoubler(shown.position), analysis = null,
                    errorLabel = null) else shown
        }
        // Replaces the whole state except settings; an empty pick is finished at once.
        _state.update {
            QuizState(loading = false, settings = it.settings, queue = queue, total = queue.size,
                finished = queue.isEmpty(), isFriend = friend, detached = detached,
                gameTitle = gameTitle, gameOpen = set != null, gamePending = theirs,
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
            need.joinToString { it.id.toString() } + ")")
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
            val gtos = !app.engine.inGame
            val t0 = System.nanoTime() / 1_000_000
            val ctx = EngineLabel("Quiz look-ahead: card ${sp.id}", true, gtos && s.quizAnswerFirst)
            val a = try {
                withContext(ctx) { analyzeCard(sp, gtos, s) }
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
                val ctxLabel = if (gtos) "main" else "background"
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
            .let { if (behind) minOf(it, 3) else it }
        if (limit != limitLogged) {
            limitLogged = limit
            val why = if (behind) "behind" else "keeping up"
            AppLog.i("Quiz look-ahead: $why (analysis ${aheadMs.toLong()} ms a card, you ${cardMs.toLong()} ms): $limit cards ahead")
        }
        return limit
    }
}
