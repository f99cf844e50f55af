/*
 * Holds a clear kind, an optional day count and the screen's list and selection states, so that
 * one suspend call both clears and refreshes.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.runtime.MutableState

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.ui.components.RowSelection

/** Runs the chosen clear, then reloads the list. */
internal class HistoryClearAndReload(
    private val kind: ClearKind,
    private val app: PlyGroundApp,
    private val days: Int?,
    private val matches: MutableState<List<MatchEntity>>,
    private val selection: MutableState<RowSelection<Long>>
) {
    /**
     * The two steps run in order, so reload starts only after kind.run returns and reads the store
     * as the clear left it.
     */
    suspend operator fun invoke() {
        kind.run(app, days)
        reload(app, matches, selection)
    }
}
