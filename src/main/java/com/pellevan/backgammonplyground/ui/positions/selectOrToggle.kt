package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.SavedPosition

// Starts a selection with this position, or toggles it in the current selection.
private fun selectOrToggle(
    sel: Set<Long>?,
    p: SavedPosition,
    selected: MutableState<Set<Long>?>,
): () -> Unit = { if (sel == null) selected.value = setOf(p.id) else toggle(sel, p, selected) }
