/*
 * Holds one immutable multi-row selection and works out the next one from a click and its modifier
 * keys. Callers replace their state with the returned copy after each press. They call keepOnly
 * when rows disappear, so the set and the anchor never refer to rows that are gone.
 */
package com.pellevan.backgammonplyground.ui.components

import kotlin.math.max
import kotlin.math.min

/**
 * A multi-selection for keyed rows: a plain press selects just that row and
 * becomes the selection's [anchor], ctrl toggles one row without disturbing
 * the rest, and shift selects the rows between the [anchor] and the pressed
 * row (in the caller's list order), replacing the selection unless ctrl is
 * also held.
 */
internal data class RowSelection<T>(
    val selected: Set<T> = emptySet(),
    val anchor: T? = null,
) {
    fun press(clicked: T, order: List<T>, ctrl: Boolean, shift: Boolean): RowSelection<T> {
        // An anchor that is null or missing from order gives -1, so shift falls through to the
        // ctrl or plain branch.
        val from = anchor?.let { order.indexOf(it) } ?: -1
        val to = order.indexOf(clicked)
        return when {
            shift && from >= 0 && to >= 0 -> {
                // For example, anchor at index 4 and click at 1 gives subList(1, 5), which covers
                // indices 1 through 4 inclusive. The anchor is kept, so later shift clicks pivot
                // on it.
                val range = order.subList(min(from, to), max(from, to) + 1).toSet()
                RowSelection(selected = if (ctrl) selected + range else range, anchor = anchor)
            }
            ctrl -> RowSelection(
                selected = if (clicked in selected) selected - clicked else selected + clicked,
                anchor = clicked,
            )
            else -> RowSelection(selected = setOf(clicked), anchor = clicked)
        }
    }

    /** Drops rows that no longer exist. */
    fun keepOnly(rows: Collection<T>): RowSelection<T> {
        return RowSelection(
            selected = selected intersect rows.toSet(),
            anchor = anchor?.takeIf { it in rows },
        )
    }
}
