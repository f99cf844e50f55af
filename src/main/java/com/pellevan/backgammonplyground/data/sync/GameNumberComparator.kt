/*
 * Compares game entities by ascending number.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.GameEntity
import kotlin.comparisons.compareValues

/** Orders games by their number. */
private class GameNumberComparator : Comparator<GameEntity> {
    /**
     * Games with equal numbers compare as 0, so their order is left to the sort.
     */
    override fun compare(a: GameEntity, b: GameEntity): Int =
        compareValues(a.number, b.number)
}
