/*
 * Lets GameViewModel.queueAnalysis be passed wherever a plain function taking a list of game keys
 * is expected.
 */
package com.pellevan.backgammonplyground.ui.shell

import com.pellevan.backgammonplyground.data.GameKey
import com.pellevan.backgammonplyground.ui.game.GameViewModel

/** Adapts GameViewModel.queueAnalysis to a (List)->Unit function. */
internal class QueueAnalysisRef(private val viewModel: GameViewModel) : (List<GameKey>) -> Unit {
    /**
     * The list is forwarded unchanged, so an empty list still reaches queueAnalysis.
     */
    override fun invoke(p: List<GameKey>) = viewModel.queueAnalysis(p)
}
