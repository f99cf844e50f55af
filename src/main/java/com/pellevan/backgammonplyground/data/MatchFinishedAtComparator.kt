/*
 * Orders matches oldest finishedAt first, and compareValues would place any null values first.
 */
package com.pellevan.backgammonplyground.data

import kotlin.comparisons.compareValues

class MatchFinishedAtComparator : Comparator<MatchEntity> { override fun compare(a: MatchEntity, b: MatchEntity) = compareValues(a.finishedAt, b.finishedAt) }
