/*
 * Runs a backgammon game session. The UI state lives in a single state flow, alongside a match
 * queued for after a finished game and a try-again attempt in progress. A finished human move
 * enters through applyHuman, which marks the decision, saves blunders, rewrites retried decision
 * records and chooses the feedback to show, then hands the match to setMatch and continueFlow.
 * nextGame and endSession both take the queued match and clear it, so only the first of them acts
 * on it.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.Feedback
import com.pellevan.backgammonplyground.core.FirstTry
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.data.Repository
import com.pellevan.backgammonplyground.data.TrainingMode
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    internal val repo: Repository
    /**
     * Every change goes through update, so each copy starts from the latest value rather than a
     * stale read.
     */
    internal val _state: MutableStateFlow<GameUiState>
    val state: StateFlow<GameUiState>
    internal var autoMode: AutoMode? = null
    /**
     * Set elsewhere when a game finishes. It is cleared as soon as it is read, so a repeated
     * nextGame returns without effect.
     */
    private var pendingNext: MatchState? = null
    /**
     * Stays non-null only while try-again feedback is active, and is recomputed after every human
     * move.
     */
    private var retry: Retry? = null

    /** Begins the finished game's successor. */
    fun nextGame() {
        val next = pendingNext ?: return
        pendingNext = null
        // Clear the per-game UI state left over from the finished game.
        _state.update {
            it.copy(showingBest = false, marking = false, highlights = emptyList(), summary = null)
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
        viewModelScope.launch { app.settings.update { it.copy(summary = on) } }
    }

    /** Ends the session with the pending next match, or else the current one. */
    fun endSession() {
        // With no queued match, the session ends from the match on screen. With neither, nothing
        // happens.
        val next = pendingNext ?: _state.value.match ?: return
        pendingNext = null
        viewModelScope.launch { endSession(next) }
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
                    feedback = att.first.copy(retries = att.retries, tried = att.tried),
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
                showingBest = false,
                showingHint = false,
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

}
