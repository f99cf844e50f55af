/*
 * Sorts strings by the number before their first ':', largest first; an unparsable prefix counts
 * as 0.
 */
package com.pellevan.backgammonplyground.data

class SettingsWithSetQuizNextComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(b.substringBefore(':').toLongOrNull() ?: 0L, a.substringBefore(':').toLongOrNull() ?: 0L)
    }
}
