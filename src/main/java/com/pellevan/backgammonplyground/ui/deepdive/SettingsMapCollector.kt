/*
 * Maps each Settings value to a triple of grid fill, colours and close, then hands it straight to
 * the downstream collector.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.data.GridFill
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.FlowCollector

/** Downstream collector for SettingsMapFlow. */
class SettingsMapCollector(private val downstream: FlowCollector<Triple<GridFill, DiveColours, Float>>) :
    FlowCollector<Settings> {
    /**
     * The colours are rebuilt on every emission, even when the palette settings have not changed.
     */
    override suspend fun emit(value: Settings) =
        downstream.emit(Triple(value.deepDiveGridFill, DiveColours.of(value.deepDivePalette, value.deepDiveCustomColours), value.deepDiveClose))
}
