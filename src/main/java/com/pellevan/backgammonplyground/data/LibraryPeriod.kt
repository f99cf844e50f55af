/*
 * Pairs each library time window with its display label and its length in whole days.
 */
package com.pellevan.backgammonplyground.data

/** Quick time windows for the match library: "last X days" counted back from now. */
enum class LibraryPeriod(val label: String, val days: Int) {
    ANY("Any time", 0),
    WEEK("Last 7 days", 7),
    MONTH("Last 30 days", 30),
    QUARTER("Last 90 days", 90),
    YEAR("Last 365 days", 365),
}
