/*
 * Copies every emitted Settings value into the view model's state, replacing only the settings
 * field.
 */
package com.pellevan.backgammonplyground.ui.position

import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Folds each emission of the settings flow into state. */
private class SettingsCollector(private val viewModel: PositionViewModel) :
    FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // update reapplies the copy if state changed meanwhile, so concurrent edits to other
        // fields survive.
        viewModel._state.update { it.copy(settings = value) }
    }
}
