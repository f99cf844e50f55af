/*
 * Orders rows by where each row's kind appears in a supplied list of kinds.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlin.comparisons.compareValues

/** Orders rows by the position of their kind in [order]. */
private class RowKindOrderComparator(
    private val order: List<String>,
) : Comparator<RowData> {
    /**
     * A kind missing from order gets indexOf -1, so it sorts before every listed kind.
     */
    override fun compare(a: RowData, b: RowData): Int =
        compareValues(order.indexOf(a.kind), order.indexOf(b.kind))
}
