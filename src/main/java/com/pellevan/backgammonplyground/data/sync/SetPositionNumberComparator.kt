/*
 * Compares set position entities by ascending number.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.SetPositionEntity
import kotlin.comparisons.compareValues

private class SetPositionNumberComparator : Comparator<SetPositionEntity> {
    /**
     * Positions with equal numbers compare as 0, so the sort decides their order.
     */
    override fun compare(a: SetPositionEntity, b: SetPositionEntity): Int =
        compareValues(a.number, b.number)
}
