/*
 * Adapts a Settings flow into a flow of triples: collecting it collects the source and passes each
 * value through SettingsMapCollector to the caller's collector.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.data.GridFill
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Flow<Triple<GridFill, DiveColours, Float>> wrapping the Settings Flow.
 * Captures deepDiveGridFill + deepDivePalette + deepDiveCustomColours + deepDiveClose
 * into a single triple for DeepDiveViewModel's state.
 */
class SettingsMapFlow(private val source: Flow<Settings>) : Flow<Triple<GridFill, DiveColours, Float>> {
    /**
     * The flow is cold and unbuffered: each collect restarts the source, and repeated values are
     * not deduplicated.
     */
    override suspend fun collect(collector: FlowCollector<Triple<GridFill, DiveColours, Float>>) =
        source.collect(SettingsMapCollector(collector))
}
