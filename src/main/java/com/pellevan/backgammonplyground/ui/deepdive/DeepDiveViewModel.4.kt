/*
 * Holds the deep-dive setup as an immutable DeepDiveState in a StateFlow, and every public method
 * rewrites it through an atomic update on the latest snapshot. editDim and editing pick the
 * dimension and slot that taps and slot edits act on. tapPoint creates a slot, adds checkers to it
 * or removes it, and toggles its targets. used() limits how many checkers slots may claim on a
 * point, across all dimensions, to what the board holds there.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.lifecycle.ViewModel
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DeepDiveViewModel : ViewModel() {

    private val _state = MutableStateFlow(DeepDiveState())
    val state: StateFlow<DeepDiveState> = _state.asStateFlow()

    /**
     * Replaces dimension d with f applied to its setup. An index outside the list returns the
     * state unchanged.
     */
    private fun updateDim(d: Int, f: (DimSetup) -> DimSetup) = _state.update { st ->
        val setup = st.dims.getOrNull(d) ?: return@update st
        val ds = st.dims.toMutableList().also { it[d] = f(setup) }
        st.copy(dims = ds)
    }

    // Checkers on `from` that the player's slots already move, summed over all dimensions.
    // `except` lets the slot being edited ignore itself.
    private fun used(st: DeepDiveState, player: Int, from: Int, except: Pair<Int, Int>? = null): Int {
        var total = 0
        // Example: with 3 checkers on a point and slots in two dimensions moving 1 and 2 from it,
        // this returns 3. Passing one of those slots as except returns only the other slot's
        // count.
        st.dims.forEachIndexed { d, s ->
            s.slots.forEachIndexed { i, sl ->
                if (sl.player == player && sl.from == from && (d to i) != except) total += sl.count
            }
        }
        return total
    }

    // Tap on point `t` (player 0's frame) while editing a checker dimension. With no slot selected it
    // starts a slot from the tapped checker; on the slot's own point it adds a checker (dropping the
    // slot once none are left); on any other open point it toggles that point as a target.
    fun tapPoint(t: Int) {
        if (t !in 0..23) return
        _state.update { st ->
            val d = st.editDim
            // Only dimensions whose checkers flag is set take taps; any other dimension leaves the
            // state unchanged.
            val setup = st.dims.getOrNull(d)?.takeIf { it.checkers } ?: return@update st
            val b = st.board
            val slot = setup.slots.getOrNull(st.editing)
            if (slot == null) {
                // In CHECKER mode a dimension holds at most one slot, so a tap that would start a
                // second slot is dropped without a message.
                if (setup.mode == DiveMode.CHECKER && setup.slots.isNotEmpty()) return@update st
                val s = when {
                    b.count(0, t) > 0 -> DeepDive.Slot(0, t, listOf(t))
                    // Player 1's points are mirrored, so a tap on t=5 looks at player 1's point
                    // 18. Player 0 is checked first when both players have checkers there.
                    b.count(1, 23 - t) > 0 -> DeepDive.Slot(1, 23 - t, listOf(23 - t))
                    else -> return@update st.copy(message = "Tap a checker first: yours or your opponent's.")
                }
                if (used(st, s.player, s.from) >= b.count(s.player, s.from)) {
                    return@update st.copy(message = "Every checker on that point is already moving.")
                }
                val dims = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots + s) }
                // The new slot's index is the old slot count, so later taps edit the new slot.
                st.copy(dims = dims, editing = setup.slots.size)
            } else {
                val p = if (slot.player == 0) t else 23 - t
                if (p == slot.from) {
                    // max leaves out this slot's own count. Once the slot holds all remaining
                    // checkers, a further tap removes the slot. editing is then set to the new
                    // list size, which selects no slot.
                    val max = b.count(slot.player, slot.from) - used(st, slot.player, slot.from, d to st.editing)
                    if (slot.count >= max) {
                        val left = setup.slots.toMutableList().also { it.removeAt(st.editing) }
                        val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = left) }
                        st.copy(dims = setups, editing = left.size)
                    } else {
                        val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[st.editing] = slot.copy(count = slot.count + 1) }) }
                        st.copy(dims = setups)
                    }
                } else if (b.count(Player.other(slot.player), 23 - p) > 0) {
                    st.copy(message = if (slot.player == 0) "Your opponent has checkers there." else "You have checkers there.")
                } else {
                    val targets = if (p in slot.targets) slot.targets - p else slot.targets + p
                    val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[st.editing] = slot.copy(targets = targets) }) }
                    st.copy(dims = setups)
                }
            }
        }
    }

    /**
     * Applies f to the slot being edited. The state stays unchanged when no slot is selected.
     */
    private fun editSlot(f: (DeepDive.Slot) -> DeepDive.Slot) = _state.update { st ->
        val setup = st.dims.getOrNull(st.editDim) ?: return@update st
        val s = setup.slots.getOrNull(st.editing) ?: return@update st
        val setups = st.dims.toMutableList().also { it[st.editDim] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[st.editing] = f(s) }) }
        st.copy(dims = setups)
    }

    fun allOpenPoints() = editSlot { s ->
        val skip = s.from + if (s.player == 0) -1 else 1
        s.copy(targets = (0..23).filter { it != s.from && it != skip })
    }

    fun clearPoints() = editSlot { it.copy(targets = emptyList()) }

    fun setCount(d: Int, i: Int, n: Int) = _state.update { st ->
        val setup = st.dims.getOrNull(d) ?: return@update st
        val s = setup.slots.getOrNull(i) ?: return@update st
        // The lower bound stays at or below the upper bound. With 3 checkers and 1 used by other
        // slots, n=5 becomes 2 and n=0 becomes 1.
        val space = st.board.count(s.player, s.from) - used(st, s.player, s.from, d to i)
        val c = n.coerceIn(1, maxOf(1, space))
        val setups = st.dims.toMutableList().also { it[d] = setup.copy(slots = setup.slots.toMutableList().also { l -> l[i] = s.copy(count = c) }) }
        st.copy(dims = setups)
    }

    // Selects slot `i` of dimension `d` for editing; `i` equal to the slot count means a new slot.
    fun editSlotAt(d: Int, i: Int) = _state.update { st ->
        val n = st.dims.getOrNull(d)?.slots?.size ?: 0
        st.copy(editDim = d, editing = i.coerceIn(0, n))
    }

}
