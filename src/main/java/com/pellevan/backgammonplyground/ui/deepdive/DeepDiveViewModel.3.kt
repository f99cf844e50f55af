/*
 * Holds the deep-dive screen's state as one immutable DeepDiveState in a StateFlow, and every
 * public method swaps in a changed copy through update, so each change lands in one step.
 * Per-dimension edits go through updateDim, and edits to followed or tracked positions and to
 * results are passed through withLosses before they are stored. setTracked and reanalyzeVersion
 * write the new state first and only then call ensure, so ensure reads the updated state.
 * Dimension methods also move the edit cursor (editDim, editSlot) so it points at a slot that
 * exists.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.PositionIds

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

class DeepDiveViewModel : ViewModel() {

    /**
     * The only writable copy of the state; the UI reads it through the read-only state below.
     */
    private val _state = MutableStateFlow(DeepDiveState())
    val state: StateFlow<DeepDiveState> = _state

    /** Sets dimension [d]'s score range and whether money play is included. */
    fun setScoreRange(d: Int, from: Int, to: Int, money: Boolean) {
        updateDim(d) { it.copy(from = from, to = to, money = money) }
    }

    /** Sets which score kinds (pre-Crawford, Crawford, post-Crawford) dimension [d] covers. */
    fun setScoreKinds(d: Int, pre: Boolean, crawford: Boolean, post: Boolean) {
        updateDim(d) { it.copy(preCrawford = pre, crawford = crawford, postCrawford = post) }
    }

    /** Dismisses the shown message. */
    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Sets the drill-down focus to row [k]. */
    fun setFocus(k: Int) {
        _state.update { it.copy(focusRowId = k) }
    }

    fun setAbsolute(v: Boolean) = _state.update { it.copy(absoluteMode = v) }

    // ---- Cube view ----

    /** Switches to cube view [v]: its decision kinds become the followed
     *  positions and fill the tracked columns in order, and the focus is
     *  reset. No-op for checker decisions. */
    fun setCubeView(v: DeepDive.CubeScope) {
        _state.update { s ->
            if (s.base.isChecker) return@update s
            val followed = v.kinds.map { DeepDive.Tracked.Cube(it) }
            // One entry per column; columns beyond the followed kinds stay empty.
            val tracked = List(4) { followed.getOrNull(it) }
            AppLog.i("Deep dive: cube view ${v.name}, ${if (s.base.doubled) "take" else "double"} decision, ${PositionIds.toXgid(s.base.setup)}")
            // The new followed and tracked lists and the reset focus go through withLosses in the
            // same update, so no one sees them half applied.
            withLosses(
                s.copy(
                    followed = followed,
                    tracked = tracked,
                    focusRowId = 0,
                    cubeView = v,
                )
            )
        }
    }

    /**
     * These only change display or analysis flags; unlike tracked changes, they leave progress and
     * results untouched.
     */
    fun setGridMode(m: GridMode) = _state.update { it.copy(gridMode = m) }
    fun setBestOnly(v: Boolean) = _state.update { it.copy(bestOnlyMode = v) }
    fun setBeavers(v: Boolean) = _state.update { it.copy(analyzeBeavers = v) }

    // ---- Tracked positions ----

    /** Sets column [k]'s tracked position (null = none). Any other column
     *  tracking the same position is cleared, the base column always keeps
     *  a position, and existing results are brought up to date. */
    fun setTracked(k: Int, t: DeepDive.Tracked?) {
        // Returns before update, so a request to clear column 0 leaves the state exactly as it
        // was.
        if (k == 0 && t == null) return // base column must track
        _state.update { s ->
            val next = s.tracked.toMutableList()
            if (t != null) {
                for (i in next.indices) {
                    // Positions are compared through same against the base, so one position never
                    // sits in two columns; column 0 can be cleared here too.
                    if (i != k && next[i] != null && same(s.base, next[i]!!, t)) next[i] = null
                }
            }
            next[k] = t
            // Column 0 is refilled when it has just been emptied; tracking the base column's own
            // position in column 2 clears column 0 and then puts t back in, so both columns hold
            // it.
            if (next[0] == null) next[0] = t ?: s.tracked[0]
            withLosses(s.copy(tracked = next, progress = 0))
        }
        // Reads the value after the update, so ensure runs only when results already exist.
        if (_state.value.hasResults) ensure()
    }

    // ---- Dimension management ----

    /** Switches dimension [d] to mode [m]. */
    fun setMode(d: Int, m: DiveMode) {
        _state.update { s ->
            val dim = s.dims.getOrNull(d) ?: return@update s
            // The CHECKER mode keeps at most the first slot, and other modes keep every slot.
            val newSlots = if (m == DiveMode.CHECKER) dim.slots.take(1) else dim.slots
            // A free score-player pick gets the opposite default when the
            // other dimension is already SCORE.
            val other = s.dims.getOrNull(1 - d)
            // If D1 is SCORE for side 0 and D2 is switched to SCORE, D2 gets Player.other(0)
            // rather than its old side.
            val newPlayer = if (
                m == DiveMode.SCORE && other != null && other.mode == DiveMode.SCORE
            ) Player.other(other.scorePlayer) else dim.scorePlayer
            s.copy(
                dims = s.dims.toMutableList().also {
                    it[d] = dim.copy(
                        mode = m, slots = newSlots, scorePlayer = newPlayer,
                    )
                },
                editDim = d,
                editSlot = newSlots.lastIndex.coerceAtLeast(0),
            )
        }
    }

    /** Sets which scoreboard side score dimension [d] measures. */
    fun setScorePlayer(d: Int, p: Int) {
        updateDim(d) { it.copy(scorePlayer = p) }
    }

    /** One-step "compare both scores" (match play): sets D1 to side 0 and
     *  D2 to side 1, regardless of what either dimension was before.
     *  Creates D2 if it doesn't exist yet. No-op in money play. */
    fun bothScores() = _state.update { s ->
        if (s.base.setup.matchLength == 0) return@update s
        val d1 = DimSetup(DiveMode.SCORE, scorePlayer = 0)
        val d2 = DimSetup(DiveMode.SCORE, scorePlayer = 1)
        // Both dimensions are rebuilt from scratch, dropping their old slots, and the edit cursor
        // and perspective go back to the first dimension.
        s.copy(
            dims = listOf(d1, d2),
            editDim = 0,
            editSlot = 0,
            perspective = 0,
        )
    }

    /** Re-runs one analyzed version. No-op while a run is in progress. */
    fun reanalyzeVersion(i: Int) {
        val s = _state.value
        // Also guards an out-of-range index, so versions[i] below is safe to read.
        if (s.running || i !in s.versions.indices) return
        AppLog.i("Deep dive: analyze again version ${s.versions[i].label}, ${PositionIds.toXgid(s.versions[i].position.setup)}")
        _state.update { st ->
            val results = st.results.toMutableList()
            // A version with no result entry yet is not given one here.
            if (i < results.size) {
                results[i] = VersionResult()
            }
            withLosses(st.copy(results = results, progress = 0))
        }
        ensure()
    }

    /** Adds a second dimension (D2) with a default mode: SCORE in match
     *  play unless D1 already is, else CUBE; falls back to CHECKERS if
     *  that's taken too. */
    fun addDim() = _state.update { s ->
        if (s.dims.size >= 2) return@update s
        // Assumes the first dimension always exists.
        val d1 = s.dims[0].mode
        // Match play with D1 as CUBE gives SCORE; money play with D1 as SCORE gives CUBE; money
        // play with D1 as CUBE gives CHECKERS.
        val default = when {
            d1 != DiveMode.SCORE && s.base.setup.matchLength > 0 -> DiveMode.SCORE
            d1 != DiveMode.CUBE -> DiveMode.CUBE
            else -> DiveMode.CHECKERS
        }
        s.copy(
            dims = s.dims + DimSetup(default),
            editDim = 1,
            editSlot = 0,
            perspective = 0,
        )
    }

    /** Edits dimension [d], selecting its last slot. */
    fun selectDim(d: Int) = _state.update { s ->
        val dim = s.dims.getOrNull(d) ?: return@update s
        // Re-selecting the edited dimension keeps the slot the user is on instead of jumping to
        // the last one.
        if (s.editDim == d) return@update s // already being edited
        s.copy(
            editDim = d,
            editSlot = max(0, dim.slots.lastIndex),
        )
    }

    /** Removes the second dimension, keeping the first as the single
     *  dimension for the remaining versions. */
    fun removeDim() = _state.update { s ->
        s.copy(
            dims = s.dims.take(1),
            editDim = 0,
            editSlot = s.dims[0].slots.size.coerceAtMost(max(0, s.dims[0].slots.lastIndex)),
            perspective = 0,
        )
    }


}
