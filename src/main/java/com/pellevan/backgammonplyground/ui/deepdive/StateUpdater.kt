/*
 * Final pipeline step: each triple is split into grid, colours and close, and these are merged
 * into the view model's state.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.data.GridFill

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Writes the upstream Triple into DeepDiveState, preserving all other fields via copy(). */
internal class StateUpdater(private val viewModel: DeepDiveViewModel) :
    FlowCollector<Triple<GridFill, DiveColours, Float>> {
    override suspend fun emit(value: Triple<GridFill, DiveColours, Float>) {
        val (grid, colors, close) = value
        // update retries the copy if another writer changes the state at the same time, so
        // concurrent edits to other fields are not lost.
        viewModel._state.update { it.copy(gridFill = grid, colours = colors, closeWithin = close) }
    }
}
