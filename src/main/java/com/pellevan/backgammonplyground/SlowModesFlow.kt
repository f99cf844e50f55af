/*
 * Turns a settings flow into a flow of its slowModes flag, following the source value for value
 * without dropping repeats.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SlowModesFlow(private val source: Flow<Settings>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it.slowModes) }
    }
}
