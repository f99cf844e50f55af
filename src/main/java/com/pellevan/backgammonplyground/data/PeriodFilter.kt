/*
 * Report periods pairing a label with a day span; ALL carries null.
 */
package com.pellevan.backgammonplyground.data

/** Period for the performance report. */
enum class PeriodFilter(val label: String, val days: Int?) {
    ALL("All time", null),
    DAYS_30("30 days", 30),
    DAYS_7("7 days", 7),
}
