/*
 * Gates the look-ahead's second CPU step on the first step's outcome, suspending until that
 * Deferred completes.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.engine.GameRun
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

// Waits for the first CPU step; if it rolled, computes the following step under GameRun,
// otherwise returns null.
internal suspend fun GameViewModel.cpuAheadSecond(
    first: Deferred<Triple<MatchState, MatchState, MatchController.CpuAction>>,
): Triple<MatchState, MatchState, MatchController.CpuAction>? {
    val f = first.await()
    // Any action other than Rolled ends the look-ahead here, and no second engine call is made.
    if (f.third != MatchController.CpuAction.Rolled) return null
    return withContext(GameRun()) { cpuAheadSecondCpuStep(f) }
}
