/*
 * Adapts a settings flow into a flow of its scoreAway flag, with one emission per upstream value.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the settings flow to its scoreAway flag. */
class ScoreAwayFlow(private val source: Flow<Settings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unchanged flag is emitted again for every settings value.
        source.collect { collector.emit(it.scoreAway) }
    }
}
