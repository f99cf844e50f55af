/*
 * Maps a stored millisecond budget to one of four presets, each with a title and a note for
 * display.
 */
package com.pellevan.backgammonplyground.ui.home

/** Time budget for analysis. */
enum class AnalysisBudget(val ms: Int, val title: String, val note: String) {
    INSTANT(100, "Instant", "The fastest: about a tenth of a second."),
    VISIBLE(500, "Minimum visible", "Up to about half a second."),
    QUIET(1000, "Non-intrusive", "Up to about a second."),
    TWO(2000, "2 seconds", "Up to about two seconds: stronger, you will notice the wait.");

    companion object {
        /**
         * A value that matches no preset, such as 750, falls back to QUIET (1000 ms).
         */
        fun of(ms: Int): AnalysisBudget = entries.firstOrNull { it.ms == ms } ?: QUIET
    }
}
