/*
 * Keeps the game screen's UI state in a StateFlow and runs the match flow: toggling whether the
 * match counts in stats, abandoning it, collecting manual dice and starting a game. Changes go
 * into _state first and are then saved through repo in viewModelScope coroutines. Manual dice
 * entry suspends on a CompletableDeferred that answerDice completes, then queues the pair in
 * forcedDice. startGame clears that queue, asks for opening dice, runs controller.openingRoll and
 * hands off to continueFlow.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.data.Repository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(
    private val repo: Repository,
    private val controller: MatchController,
) : ViewModel() {

    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    private var cpuJob: Job? = null

    private var pendingNext: MatchState? = null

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
            // Money matches are finished without counting toward history.
            repo.finishMatch(m, countToHistory = !m.rules.isMoney)
            repo.clearCurrent()
            pendingNext = null
            _state.update {
                // Starts from a fresh state and carries over only the settings.
                GameUiState(loaded = false, settings = it.settings)
            }
        }
    }

    // ---- Dice entry ----
    private val forcedDice = ArrayDeque<Int>()
    /**
     * Non-null only while a dice dialog waits, so answerDice does nothing at other times.
     */
    private var diceAnswer: CompletableDeferred<Pair<Int, Int>?>? = null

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
        _state.update {
            it.copy(
                doublePrompt = false, showBeaverDialog = false,
            )
        }
        // The message shows d1 as the user's die and d2 as the computer's.
        setMatch(res, "Opening roll: you ${opening.d1}, computer ${opening.d2}. $who.")
        continueFlow()
    }

}
