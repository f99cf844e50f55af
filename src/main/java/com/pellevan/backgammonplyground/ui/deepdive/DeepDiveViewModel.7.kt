/*
 * Holds the deep-dive screen's DeepDiveState in a StateFlow and exposes it read-only as state.
 * withLosses turns versions, tracked entries and per-version results into a grid of Loss values.
 * deepen drops tries from a result and then calls ensure. stop cancels the job and removes the
 * "deepdive" work entry. reset calls stop and then empties the lists, while select and tapRow move
 * a clamped selection and open or toggle the details.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.ui.positions.searchedDeeply
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

class DeepDiveViewModel(private val app: PlyGroundApp) : ViewModel() {

    private val _state = MutableStateFlow(DeepDiveState())

    val state: StateFlow<DeepDiveState> = _state.asStateFlow()

    /**
     * Handle to the running analysis; stop cancels it and sets it to null.
     */
    private var job: Job? = null

    /** Rebuilds the loss grid: one row per version, one entry per tracked decision. */
    private fun withLosses(st: DeepDiveState): DeepDiveState {
        // Rows follow versions; results may be shorter, so getOrNull yields null and the entry
        // falls through to Pending.
        val losses = st.versions.indices.map { i ->
            val v = st.versions[i]
            val r = st.results.getOrNull(i)
            st.tracked.map { t ->
                when {
                    // An empty tracked slot is always Pending, whatever the results hold.
                    t == null -> Loss.Pending
                    // Legality is checked before any analysis, so an illegal entry shows as
                    // Illegal even when no result exists yet.
                    !DeepDive.isLegal(v.position, t) -> Loss.Illegal
                    r?.analysis != null -> when {
                        t is DeepDive.Tracked.Play -> r.analysis.checker
                            ?.let { DeepDive.playLoss(it, v.position.board, t.move)?.let { l -> Loss.Value(l) } }
                            ?: Loss.Pending
                        // Used only in the TAKE cube view for a TAKE or PASS entry at a position
                        // not already doubled; an unavailable cube gives Illegal, otherwise the
                        // loss comes from takeError.
                        t is DeepDive.Tracked.Cube && st.cubeView == DeepDive.CubeScope.TAKE && !v.position.doubled
                            && (t.kind == DecisionKind.TAKE || t.kind == DecisionKind.PASS) ->
                            r.analysis.cube?.let { cube ->
                                if (!cube.cubeAvailable) Loss.Illegal
                                else Loss.Value(DecisionMath.takeError(cube, t.kind, v.position.beavers))
                            } ?: Loss.Pending
                        // Other cube entries use cubeLoss, and a null loss there is shown as
                        // Illegal, not Pending.
                        t is DeepDive.Tracked.Cube -> r.analysis.cube
                            ?.let { cube ->
                                DeepDive.cubeLoss(cube, t.kind, v.position.beavers, v.position.doubled)
                                    ?.let { l -> Loss.Value(l) } ?: Loss.Illegal
                            } ?: Loss.Pending
                        else -> Loss.Pending
                    }
                    // Reached only when there is no analysis, so a failed result without analysis
                    // reads as Illegal.
                    r?.failed == true -> Loss.Illegal
                    else -> Loss.Pending
                }
            }
        }
        return st.copy(losses = losses)
    }

    /**
     *  Search depth of the candidate matching tracked play [k] at version [i],
     *  or null when the play isn't tracked, has no analysis yet, or was searched deeply.
     */
    fun shallowDepth(i: Int, k: Int): Int? {
        val st = _state.value
        val play = st.tracked.getOrNull(k) as? DeepDive.Tracked.Play ?: return null
        val an = st.results.getOrNull(i)?.analysis ?: return null
        val c = an.checker ?: return null
        val p = st.versions[i].position
        if (searchedDeeply(p, c, play.move)) return null
        // Candidates are matched by the board they produce rather than by move equality; any move
        // whose applyMove throws is treated as no match.
        val dest = kotlin.runCatching { p.board.applyMove(0, play.move) }.getOrNull() ?: return null
        return c.candidates
            .firstOrNull { kotlin.runCatching { p.board.applyMove(0, it.move) }.getOrNull() == dest }
            ?.plies
    }

    /** Forgets the tries of tracked entry [k] at version [i] so that it gets analysed again. */
    fun deepen(i: Int, k: Int) {
        val t = _state.value.tracked.getOrNull(k) ?: return
        _state.update { s ->
            val r = s.results.toMutableList()
            // If no result exists at i, nothing is removed, but progress is still reset to 0.
            r.getOrNull(i)?.let { r[i] = it.copy(tries = it.tries - t) }
            s.copy(results = r, progress = 0)
        }
        ensure()
    }

    fun stop() {
        job?.cancel()
        job = null
        app.work.remove("deepdive")
        _state.update {
            it.copy(running = false)
        }
    }

    fun reset() {
        // The job is cancelled and running cleared before the lists are emptied; cubeView and
        // detailsOpen keep their values.
        stop()
        _state.update {
            it.copy(
                versions = emptyList(), tracked = emptyList(),
                results = emptyList(), losses = emptyList(),
                selected = 0, finished = false,
            )
        }
    }

    fun select(i: Int) {
        _state.update {
            // Clamping to max(0, lastIndex) handles an empty list, where lastIndex is -1. With 3
            // versions, select(7) gives 2; with none it gives 0.
            val clamped = i.coerceIn(0, max(0, it.versions.lastIndex))
            it.copy(
                selected = clamped,
                detailsOpen = true,
            )
        }
    }

    fun tapRow(i: Int) {
        _state.update {
            // The unclamped i is compared, so tapping the selected row only toggles detailsOpen
            // and leaves selected unchanged.
            if (i == it.selected) {
                it.copy(detailsOpen = !it.detailsOpen)
            } else {
                it.copy(
                    selected = i.coerceIn(0, max(0, it.versions.lastIndex)),
                    detailsOpen = true,
                )
            }
        }
    }
}
