/*
 * Marks a match for analysis, queues the returned ids and starts background analysis.
 */
package com.pellevan.backgammonplyground.ui.game

import kotlinx.coroutines.flow.update

internal suspend fun GameViewModel.analyzeMatchNow(matchId: Long) {
    if (stoppedLive != null && matchId == stoppedLive) stoppedLive = null
    val ids = repo.markForAnalysis(matchId, settings.cpuAnalysis)
    enqueue(ids)
    // Clears the pending flag, and a null gameOver stays null.
    _state.update { it.copy(gameOver = it.gameOver?.copy(reAnalysisPending = false)) }
    startBackgroundAnalysis()
}
