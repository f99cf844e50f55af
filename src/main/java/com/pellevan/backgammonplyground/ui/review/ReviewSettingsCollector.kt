/*
 * Keeps the review state's settings current: each Settings value the flow emits replaces the
 * settings field of the view model's state, leaving the other fields unchanged.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.data.Settings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Copies each emitted [Settings] into the review state. */
internal class ReviewSettingsCollector(private val viewModel: ReviewViewModel) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) { viewModel._state.update { it.copy(settings = value) } }
}
