/*
 * Blunder-list sort options, each with a full label and a shorter label.
 */
package com.pellevan.backgammonplyground.data

/** Sort order for the blunder list. */
enum class BlunderSort(val label: String, val short: String) {
    BIGGEST("Biggest first", "Biggest"),
    NEWEST("Newest first", "Newest"),
}
