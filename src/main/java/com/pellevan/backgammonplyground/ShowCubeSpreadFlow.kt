/*
 * Projects each settings value onto its showCubeSpread flag, with one emission per upstream value.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowCubeSpreadFlow(private val source: Flow<Settings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts a fresh collection of source.
        source.collect { collector.emit(it.showCubeSpread) }
    }
}
