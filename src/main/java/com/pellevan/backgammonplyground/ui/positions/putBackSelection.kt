/*
 * Builds a click handler that replaces putBack with a one-item list holding this position's id.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.SavedPosition

private fun putBackSelection(
    p: SavedPosition,
    putBack: MutableState<List<Long>>,
): () -> Unit = { putBack.value = listOf(p.id) }
