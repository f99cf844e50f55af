/*
 * Sorts strings by the number before their first ':', largest first, so "9:a" precedes "3:b"; an
 * unparsable prefix counts as 0.
 */
package com.pellevan.backgammonplyground.data

class SettingsWithTopXFiledComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(b.substringBefore(':').toLongOrNull() ?: 0L, a.substringBefore(':').toLongOrNull() ?: 0L)
    }
}
