/*
 * Labelled time periods with a day count, where ALL uses zero days.
 */
package com.pellevan.backgammonplyground.ui.positions

internal enum class Period(val label: String, val days: Int) {
    WEEK("7 days", 7),
    MONTH("30 days", 30),
    ALL("All time", 0),
}
