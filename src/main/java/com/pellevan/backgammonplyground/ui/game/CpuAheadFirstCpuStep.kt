/*
 * Runs one controller.cpuStep on the engine service under the PLAY wait kind, and the returned
 * triple is what cpuAheadSecondCpuStep later reads.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.engine.Waiting

// First CPU step of the look-ahead: runs cpuStep on the engine service and returns the
// start state together with the resulting state and action.
internal suspend fun GameViewModel.cpuAheadFirstCpuStep(
    m: MatchState,
): Triple<MatchState, MatchState, MatchController.CpuAction> =
    engineService.run(
        waiting = Waiting.PLAY,
    ) {
        val (nm, act) = controller.cpuStep(m)
        // The triple is ordered start, next state, action; cpuAheadSecond checks third for Rolled.
        Triple(m, nm, act)
    }
