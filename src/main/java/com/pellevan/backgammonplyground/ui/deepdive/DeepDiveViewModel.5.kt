/*
 * Keeps the deep-dive screen's state in one StateFlow and changes it only through copying updates.
 * Slot edits move the selection along with the data. start() splits a lone two-slot checker
 * dimension, stops if a run is already going or a problem is set, and plans versions with
 * DeepDive.plan. It then clears the per-version results and calls ensure(). needsWork and
 * stagesFor decide whether a version still has analysis to do and which shallower depths an
 * initial stage may use.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MoveFilter
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.ui.positions.searchedDeeply
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DeepDiveViewModel : ViewModel() {

    private val _state: MutableStateFlow<DeepDiveState>

    val state: StateFlow<DeepDiveState>

    /** Removes slot i from dimension d. */
    fun removeSlot(d: Int, i: Int) {
        // An out-of-range d returns st unchanged, so the update does nothing. An out-of-range i
        // removes nothing but still moves the selection to dimension d's last slot, or to 0 when d
        // has no slots.
        _state.update { st ->
            val dim = st.dims.getOrNull(d) ?: return@update st
            val slots = dim.slots.filterIndexed { j, _ -> j != i }
            val dims = st.dims.toMutableList().also { it[d] = dim.copy(slots = slots) }
            st.copy(dims = dims, selectedDim = d, selectedSlot = if (slots.isEmpty()) 0 else slots.lastIndex)
        }
    }

    /** "Add" selects the empty trailing tile of that dimension. */
    fun addSlot(d: Int) {
        _state.update {
            // A missing dimension gives size 0, so the selection becomes slot 0 of d. Otherwise it
            // becomes the index one past the last slot.
            val size = it.dims.getOrNull(d)?.slots?.size ?: 0
            it.copy(selectedDim = d, selectedSlot = size)
        }
    }

    /** Plans the versions and starts the analysis. */
    fun start() {
        _state.update { s ->
            // A single checker dimension with two slots becomes one dimension per slot.
            val one = s.dims.singleOrNull()
            // For example, one checker dimension with slots A and B becomes two dimensions, [A]
            // and [B], each keeping the original's other fields.
            if (one != null && one.checkers && one.slots.size == 2)
                s.copy(
                    dims = one.slots.map { one.copy(slots = listOf(it)) },
                    selectedDim = 0, selectedSlot = 0, selectedRow = 0,
                )
            else s
        }
        // This reads the state after the update, so the checks and the plan see the split
        // dimensions.
        val st = _state.value
        if (st.running) return
        st.problem?.let { p -> _state.update { it.copy(problem = p) }; return }
        val (versions, axes) = DeepDive.plan(st.base, st.changes)
        if (versions.size < 2) {
            _state.update { it.copy(problem = "That makes fewer than two versions to compare.") }
            return
        }
        AppLog.i(
            "Deep dive started: ${PositionIds.toXgid(st.base.setup)}, ${versions.size} versions, " +
                "changes ${st.dims.joinToString { dimLabel(it) }}, following " +
                "${st.tracked.filterNotNull().joinToString { trackedLabel(st, it) }}, " +
                "analysis ${st.engine ?: "default"} ${st.checkerDepth?.label().orEmpty()} / " +
                "${st.cubeDepth?.label(true).orEmpty()}")
        // When no version is the base, indexOfFirst gives -1, which is clamped to 0 so baseIndex
        // still points at a real version.
        val baseIdx = versions.indexOfFirst { it.isBase() }.coerceAtLeast(0)
        // Every result is reset to null, so needsWork treats each version with a legal tracked
        // move as not analyzed yet.
        _state.update { it.copy(
            versions = versions, axes = axes, results = List(versions.size) { null },
            baseIndex = baseIdx, selectedRow = 0, finished = false, doneCount = 0,
        ).withLosses() }
        ensure()
    }

    /** Which of the tracked moves are legal in this version. */
    private fun DeepDiveState.legalIn(i: Int): List<DeepDive.Tracked> =
        tracked.filterNotNull().filter { DeepDive.isLegal(versions[i].position, it) }

    /** Whether version i still needs analysis for the given mode. */
    private fun DeepDiveState.needsWork(i: Int, mode: Mode = Mode()): Boolean {
        // A failed result is never analyzed again.
        if (results.getOrNull(i)?.failed == true) return false
        val legal = legalIn(i)
        if (legal.isEmpty()) return false            // nothing to judge against
        val r = results.getOrNull(i); val a = r?.analysis
        if (r == null || a == null) return true      // not analyzed yet
        if (mode.compare) {
            // In compare mode, a version needs work only when some tracked play has no loss
            // computable from its checker analysis. Without checker analysis it needs none.
            val c = a.checker ?: return false
            return legal.any { it is DeepDive.Tracked.Play &&
                DeepDive.playLoss(c, versions[i].position.board, it.move) == null }
        }
        // A result whose stage is below mode.stages still needs another pass.
        if (r.stage < mode.stages) return true
        val depth = a.checker ?: return false
        // At most two tries for a play that hasn't been searched deeply.
        return legal.any { it is DeepDive.Tracked.Play && (r.tries[it] ?: 0) < 2 &&
            !versions[i].position.searchedDeeply(depth, it.move) }
    }

    /** The checker and cube depths for an initial stage, or none when that stage
     * would not be shallower than the target depth.
     */
    private fun stagesFor(initial: Int, checker: Depth, cube: Depth, isChecker: Boolean):
        Pair<List<Depth>, List<Depth>> {
        // Initial 1 and 2 map to plain depths and 3 maps to a FAST-filtered 3-ply depth. Any other
        // value gives no stages.
        val cd = when (initial) {
            1 -> Depth(1); 2 -> Depth(2); 3 -> Depth(3, MoveFilter.FAST); else -> return emptyList<Depth>() to emptyList<Depth>()
        }
        val cap = if (isChecker) checker else cube
        // For example, a Depth(3, FAST) target with initial 3 has equal plies and a FAST cap, so
        // it gets no stage. A 2-ply target with initial 3 also gets none, because that stage would
        // be deeper.
        if (cd.plies > cap.plies || cd == cap ||
            cd.plies == cap.plies && cap.filter == MoveFilter.FAST) return emptyList<Depth>() to emptyList<Depth>()
        // The cube stage never goes deeper than the cube depth.
        val dc = if (cd.plies >= cube.plies) cube else cd
        return listOf(cd) to listOf(dc)
    }

}
