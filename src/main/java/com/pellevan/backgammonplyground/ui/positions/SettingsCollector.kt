/*
 * Each emitted Settings replaces only the settings field of the view model's shared state, through
 * an atomic update that keeps every other field as it is.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects the global settings flow and mirrors each new value into the quiz state.
 */
private class SettingsCollector(private val viewModel: QuizViewModel) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) = viewModel._state.update { it.copy(settings = value) }
}
