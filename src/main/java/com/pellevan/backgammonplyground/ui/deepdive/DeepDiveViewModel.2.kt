/*
 * Rebuilds a deep-dive state from a saved copy and changes its analysis settings, keeping all
 * screen state in one MutableStateFlow. restored merges the saved rules into the current options,
 * using same to skip duplicates. It re-plans versions through DeepDive.plan and passes the result
 * through withLosses. setAnalysis calls stop() before launching a coroutine that reads the
 * settings flow, then rewrites results and may call ensure().
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.DeepDive.CubeScope
import com.pellevan.backgammonplyground.core.DeepDive.Tracked
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeepDiveViewModel : ViewModel() {
    private val _state = MutableStateFlow(DeepDiveState())
    private val state: StateFlow<DeepDiveState> = _state

    /**
     * Rebuild the deep-dive as it was saved ([DiveSave]). Returns null, after
     * logging the error, if the save can no longer be read.
     */
    private fun restored(s: DeepDiveState, r: DiveSave): DeepDiveState? =
        runCatching {
            // Re-map each saved slot to its rule, padded out to four slots.
            val rules = r.tracked.map { it?.tracked() }.take(4)
            val dims = r.dims.map { it.dim() }
            // take(4) above keeps rules.size at most four, so the padding count never goes
            // negative; two saved rules get two nulls appended.
            val saved = rules + List(4 - rules.size) { null }
            // Add the saved rules that the current options don't already offer.
            val options = s.options + rules.filterNotNull().filter { t ->
                s.options.none { same(s.base, it, t) }
            }
            // Each saved value that is missing or unreadable falls back to the current state's
            // value rather than failing the restore.
            val engine = r.engineKind() ?: s.engine
            // The cube scope whose kinds match the saved cube rules.
            val cubeScope = rules.filterIsInstance<Tracked.Cube>().map { it.kind }.toSet()
                .let { kinds -> CubeScope.entries.firstOrNull { it.kinds.toSet() == kinds } }
                ?: s.cubeView
            val checker = r.checker?.let { Depth.of(it) } ?: s.checkerDepth
            val cube = r.cube?.let { Depth.of(it) } ?: s.cubeDepth
            val base = s.copy(options = options, saved = saved, dims = dims, engine = engine,
                checkerDepth = checker, cubeDepth = cube, cubeView = cubeScope)
            // Versions are planned again from the merged state, and resultsFor matches the saved
            // results to these new versions.
            val (versions, changes) = DeepDive.plan(base.base, base.changes)
            val results = r.resultsFor(base.base, base.changes, versions)
            AppLog.i("Deep dive: opened from a set, ${versions.size} versions, " +
                "${results.count { it?.analysis != null }} analyzed")
            // primary is clamped to the dims range: with three dims, 5 becomes 2, and with no dims
            // it becomes 0. compared falls to 0 when no version is the base, since indexOfFirst
            // gives -1.
            withLosses(base.copy(
                versions = versions,
                changes = changes,
                results = results,
                primary = r.primary.coerceIn(0, (dims.size - 1).coerceAtLeast(0)),
                compared = (versions.indexOfFirst { it.isBase }).coerceAtLeast(0),
                fromSave = true))
        }.onFailure { AppLog.error("Deep dive: could not open the one kept with a set", it) }
            .getOrNull()

    /**
     * Two plays count as the same when applying each to the board gives equal positions, so
     * different move orders that reach one position match. Any other pair of rules must be equal.
     */
    private fun same(p: StudyPosition, a: Tracked, b: Tracked): Boolean =
        if (a is Tracked.Play && b is Tracked.Play)
            /**
             * A move that cannot be applied gives null instead of throwing.
             */
            runCatching { p.board.applyMove(0, a.move) }.getOrNull() ==
                runCatching { p.board.applyMove(0, b.move) }.getOrNull()
        else a == b

    /**
     * Set the engine and the checker and cube depths to analyse with.
     * Nothing happens if they are unchanged.
     */
    fun setAnalysis(engine: EngineKind, checker: Depth, cube: Depth) {
        val s = _state.value
        // Returning here means an unchanged choice never calls stop() or touches the results.
        if (s.engine == engine && s.checkerDepth == checker && s.cubeDepth == cube) return
        stop()
        viewModelScope.launch {
            // With the initial deep-dive setting on, analysed results are kept;
            // otherwise every version starts over.
            val initial = app.settings.settings.first().deepDiveInitial > 0
            // Kept results have their progress reset to 0, and unanalysed entries become null.
            // analyzed restarts at 0 in both cases.
            _state.update {
                val kept = if (initial)
                    it.results.map { r -> r?.takeIf { x -> x.analysis != null }?.copy(progress = 0) }
                else List(it.versions.size) { null }
                withLosses(it.copy(results = kept, engine = engine,
                    checkerDepth = checker, cubeDepth = cube, analyzed = 0))
            }
            // Continue analysing when there are results on screen.
            if (_state.value.hasResults) ensure()
        }
    }

}
