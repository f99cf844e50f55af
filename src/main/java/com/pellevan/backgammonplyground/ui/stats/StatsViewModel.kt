/*
 * Loads stats reports for a filter and publishes them through a StateFlow that the UI observes.
 */
package com.pellevan.backgammonplyground.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.StatsFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StatsViewModel(private val app: PlyGroundApp) : ViewModel() {
    private val _state = MutableStateFlow(StatsState())
    val state: StateFlow<StatsState> = _state.asStateFlow()
    private var loadJob: Job? = null

    /**
     * Starts with a default filter, so the screen requests a report as soon as the view model is
     * created.
     */
    init { load(StatsFilter()) }

    fun load(filter: StatsFilter) {
        // Using copy keeps the previous report visible while the new one loads.
        _state.value = _state.value.copy(loading = true, filter = filter)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val report = app.repository.stats(filter)
            ensureActive()
            // The state is rebuilt from scratch, so the filter shown always matches the report
            // that was fetched.
            _state.value = StatsState(loading = false, filter = filter, report = report)
        }
    }
}
