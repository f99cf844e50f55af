/*
 * Chains a second cpuStep onto the first step's result on the engine service under the PLAY wait
 * kind, keeping the same start, next state, action layout.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchController
import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.engine.Waiting

// Second CPU step of the look-ahead: continues from the state reached by the first step and
// returns that state together with the resulting state and action.
internal suspend fun GameViewModel.cpuAheadSecondCpuStep(
    f: Triple<MatchState, MatchState, MatchController.CpuAction>,
): Triple<MatchState, MatchState, MatchController.CpuAction> =
    engineService.run(
        waiting = Waiting.PLAY,
    ) {
        // Reads second, not first, so this step builds on the state the first step produced.
        val (nm, act) = controller.cpuStep(f.second)
        Triple(f.second, nm, act)
    }
