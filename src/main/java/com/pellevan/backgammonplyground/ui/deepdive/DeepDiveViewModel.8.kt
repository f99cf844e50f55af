/*
 * Holds the deep-dive screen's state in one StateFlow and offers actions that read or update it:
 * choosing a version on the grid, swapping axes, sending a position to the analysis screen as an
 * XGID through the app's pendingAnalyze, and saving a subset of versions in a coroutine. Changes
 * go through update, so each is applied to a single consistent snapshot. Small copy helpers
 * rebuild DimSetup and Slot values instead of mutating them. When the ViewModel is cleared, the
 * "deepdive" work entry is removed and job is cancelled.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.PositionIds
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeepDiveViewModel(private val app: PlyGroundApp) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(DeepDiveState())

    val state: StateFlow<DeepDiveState> = _state.asStateFlow()

    /**
     * Cancelled in onCleared so running work stops with the screen.
     */
    private var job: Job? = null

    private fun scoreRangeOf(from: Int, to: Int, money: Boolean, setup: DimSetup) =
        setup.copy(from = from, to = to, money = money)

    private fun scoreKindsOf(pre: Boolean, crawford: Boolean, post: Boolean, setup: DimSetup) =
        setup.copy(pre = pre, crawford = crawford, post = post)

    private fun scorePlayerOf(player: Int, setup: DimSetup) = setup.copy(scorePlayer = player)

    /**
     * Sets the slot's targets to every open point for its player on the current board.
     */
    private fun allOpenPointsSlot(s: DeepDive.Slot) =
        s.copy(targets = DeepDive.openPoints(_state.value.board, s.player))

    /**
     * Leaves the slot's own from point as its only target.
     */
    private fun clearPointsSlot(s: DeepDive.Slot) = s.copy(targets = listOf(s.from))

    // ----- grid / selection -----

    /** On slice [j] of the secondary axis, select the version whose primary coordinate
     * is nearest that of the selected version. */
    fun selectSlice(j: Int) = _state.update { st ->
        val sec = st.secondary ?: return@update st
        // If nothing valid is selected, the focus is 0.
        val focus = st.versions.getOrNull(st.selected)?.coords?.get(st.primary) ?: 0
        // Example: two versions lie on slice j with primary coordinates 1 and 4, and the focus is
        // 3. Their distances are 2 and 1, so the one at 4 wins. On a tie, minByOrNull keeps the
        // earlier index.
        val target = st.versions.indices.filter { st.versions[it].coords[sec] == j }
            .minByOrNull { abs(st.versions[it].coords[st.primary] - focus) }
        // If no version lies on slice j, the state is left unchanged.
        target?.let { st.copy(selected = it) } ?: st
    }

    /** Swap which axis is primary; needs at least two dims. */
    fun swapAxes() = _state.update { st ->
        if (st.dims.size < 2) st else st.copy(primary = 1 - st.primary)
    }

    // ----- board editing -----

    /** Open the [i] version's position in the analysis screen. */
    fun openInAnalysis(i: Int) {
        val key = _state.value.versions.getOrNull(i)?.position ?: return
        // The key's doubled flag is folded into the setup so the XGID carries the cube state.
        app.pendingAnalyze.value = PositionIds.toXgid(key.setup.copy(doubled = key.doubled))
    }

    /** Open the selected version's position, or the base position, in the analysis screen. */
    fun editPosition() {
        val st = _state.value
        // With no valid selection, the setup's base position is used.
        val key = st.versions.getOrNull(st.selected)?.position ?: st.base
        val xgid = PositionIds.toXgid(key.setup.copy(doubled = key.doubled))
        // The log names a version label only when results exist.
        AppLog.i("Deep dive: edit position " +
                "(${if (st.hasResults) "version ${st.versions[st.selected].label}" else "the setup's"}), $xgid")
        app.pendingAnalyze.value = xgid
    }

    // ----- save -----

    /** Which versions [save] takes. */
    enum class Which { ALL, NOT_BEST, SHOWN }

    /** Save the versions that [which] picks under [name]. */
    fun save(name: String, which: Which, done: () -> Unit) {
        val st = _state.value
        // Example: with versions 0..3, the first best at 0 and 2 selected, NOT_BEST gives 1, 2, 3
        // and SHOWN gives 2.
        val picks = st.versions.indices.filter { i ->
            when (which) {
                Which.ALL -> true
                Which.NOT_BEST -> !st.firstBest(i)
                Which.SHOWN -> i == st.selected
            }
        }
        // Nothing is launched and done is not called; the user only sees the message.
        if (picks.isEmpty()) {
            _state.update { it.copy(message = "No versions to save.") }
            return
        }
        // The snapshot st is passed along, so picks index the same versions that were filtered.
        viewModelScope.launch {
            saveVersions(picks, name, st, done) }
    }

    // ----- lifecycle -----

    override fun onCleared() {
        app.work.remove("deepdive")
        job?.cancel()
    }

    /**
     * The defaults mean no comparison, zero stages and no checker or cube depths.
     */
    private data class Mode(
        val compare: Boolean = false,
        val stages: Int = 0,
        val checker: List<Depth> = emptyList(),
        val cube: List<Depth> = emptyList(),
    )

    companion object {

        /**
         * Example: a SCORE dim with scorePlayer 1, range 3-5 and money false gives
         * "SCORE(1,3-5,money false)". Slots are appended as player:fromxcount->targets only when
         * checkers is set.
         */
        private fun setupLabel(d: DimSetup) = buildString {
            append(d.mode.name)
            if (d.mode == DiveMode.SCORE)
                append("(${d.scorePlayer},${d.from}-${d.to},money ${d.money})")
            if (d.checkers) append(d.slots.joinToString(prefix = "(", postfix = ")") { s ->
                "${s.player}:${s.from}x${s.count}->${s.targets}" })
        }

        /** A tracked move's text as this state shows it. */
        private fun DeepDiveState.trackedLabel(t: DeepDive.Tracked): String = text(t)
    }
}
