/*
 * Drives a blunder review screen. It publishes one StateFlow holding the saved blunders, the shown
 * index, an optional candidate and a status message. Each method rewrites that state through
 * update and then starts any repository or engine work without waiting for it. The list is loaded
 * at start and again after an undo. Every removal clamps the index into the shorter list.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Reanalysis
import com.pellevan.backgammonplyground.data.BlunderEntity
import com.pellevan.backgammonplyground.data.ErrorsSort
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.engine.Waiting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BlunderViewModel(
    val app: PlyGroundApp,
    private val startId: Long,
    private val marked: Boolean = false,
) : ViewModel() {
    private val _state = MutableStateFlow(BlunderState(marked = marked))
    val state: StateFlow<BlunderState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val settings = app.settings.settings.first()
            val list = app.repository.blunders(
                settings.blunderSort, settings.visible(settings.blunderFilter), marked,
            )
            // If startId is not in the list, indexOfFirst returns -1, so coercing to 0 shows the
            // first blunder.
            val index = list.indexOfFirst { it.entity.id == startId }.coerceAtLeast(0)
            _state.update { it.copy(loading = false, blunders = list, index = index) }
        }

        // Settings keep flowing into the state for as long as the view model lives. The list
        // itself is not reloaded when sort or filter change.
        viewModelScope.launch {
            app.settings.settings.collect { s ->
                _state.update { it.copy(settings = s) }
            }
        }
    }

    fun go(index: Int) = _state.update {
        // The upper bound is coerced to 0 because coerceIn throws when max is below min, as it
        // would be for an empty list. For example, go(7) with 5 blunders lands on 4. The candidate
        // is cleared because it belonged to the old position.
        it.copy(index = index.coerceIn(0, (it.blunders.size - 1).coerceAtLeast(0)), candidate = null)
    }

    fun selectCandidate(candidate: Int?) = _state.update { it.copy(candidate = candidate) }

    fun setView(v: ReviewView) = _state.update { it.copy(view = v) }

    fun reanalyze(r: ReanalyzeRequest) {
        val b = _state.value.current ?: return
        // The analyzing flag is set synchronously before launching, so a second call made while a
        // run is pending returns here.
        if (_state.value.analyzing) return
        _state.update { it.copy(analyzing = true, message = null) }
        viewModelScope.launch {
            runCatching {
                // When the match is not found, Jacoby is taken as on.
                val jacoby = app.repository.match(b.entity.matchId)?.jacoby ?: true
                val re = Reanalysis(app.engine.of(r.engine), r.checker.code, r.cube.code)
                val decision = app.engine.run(r.engine, Waiting.ANALYSIS) {
                    re.decision(b.decision, b.entity.matchLength, jacoby)
                }
                SavedBlunder(app.repository.saveReanalyzedBlunder(b.entity, decision), decision)
            }.onSuccess { nb ->
                _state.update {
                    // Only the entry with the saved blunder's id is swapped in; the index is
                    // unchanged.
                    it.copy(
                        blunders = it.blunders.map { x -> if (x.entity.id == nb.entity.id) nb else x },
                        analyzing = false, candidate = null,
                        message = "Analyzed again: ${r.engine.label} " +
                                "${r.checker.label()}, cube ${r.cube.label(true)}.",
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(analyzing = false, message = "Analysis failed: ${e.message}") }
            }
        }
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    /** Voids the current blunder (deleting its entry from the database) — undoable via
     *  [undoRemove]. Returns the removed entity so the screen can offer an undo. */
    fun removeCurrent(): BlunderEntity? {
        val b = _state.value.current ?: return null
        _state.update {
            val rest = it.blunders - b
            // For example, removing the last of 3 blunders at index 2 leaves 2 entries and moves
            // the index to 1.
            it.copy(blunders = rest, index = it.index.coerceAtMost((rest.size - 1).coerceAtLeast(0)),
                candidate = null)
        }
        viewModelScope.launch { app.repository.removeBlunder(b.entity.id) }
        return b.entity
    }

    fun removeSaved(id: Long) { // from the saved list
        dropFromList(id)
        // This runs in app.appScope rather than viewModelScope, so the deletion is not cancelled
        // when this view model is cleared.
        app.appScope.launch { app.repository.removeBlunder(id) }
    }

    /** Drops the current blunder from the list and keeps it — see [keepBlunder]. */
    fun keep() {
        // The blunder is captured before dropFromList, since current points at a different entry
        // afterward.
        val b = _state.value.current ?: return
        val split = _state.value.settings.errorsSort == ErrorsSort.SPLIT
        dropFromList(b.entity.id)
        app.appScope.launch { keepBlunder(app, b, split) }
    }

    private fun dropFromList(id: Long) {
        _state.update { st ->
            val rest = st.blunders.filter { it.entity.id != id }
            st.copy(blunders = rest, index = st.index.coerceAtMost((rest.size - 1).coerceAtLeast(0)),
                candidate = null)
        }
    }

    fun undoRemove(e: BlunderEntity) {
        viewModelScope.launch {
            app.repository.restoreBlunder(e)
            val s = _state.value.settings
            val list = app.repository.blunders(s.blunderSort, s.visible(s.blunderFilter), marked)
            // The list is reloaded with the current settings so the restored blunder takes its
            // sorted place. The index then moves to it, or to 0 if the filter hides it.
            _state.update { it.copy(blunders = list, index = list.indexOfFirst { b -> b.entity.id == e.id }.coerceAtLeast(0)) }
        }
    }
}
