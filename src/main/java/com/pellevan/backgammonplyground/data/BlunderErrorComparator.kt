/*
 * Orders saved blunders largest error first by comparing b's error before a's.
 */
package com.pellevan.backgammonplyground.data

import kotlin.comparisons.compareValues

class BlunderErrorComparator : Comparator<SavedBlunder> { override fun compare(a: SavedBlunder, b: SavedBlunder) = compareValues(b.entity.error, a.entity.error) }
