/*
 * Gets a list of winning-chance floats for the human side through engineService.
 */
package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.MatchState
import com.pellevan.backgammonplyground.core.WinningChances

suspend fun GameViewModel.updateMeterProbs(m: MatchState): List<Float> {
    return engineService.run { WinningChances.forHuman(it, m) }
}
