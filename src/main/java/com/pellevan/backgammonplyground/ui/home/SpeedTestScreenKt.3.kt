/*
 * Turns a difficulty and its measured time into a label and a whole-millisecond value, and
 * replaces one entry in the semicolon-joined times string.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.core.RefDifficulty
import com.pellevan.backgammonplyground.data.Settings
import java.util.Locale

// Helpers that format the measured times per difficulty and store a new
// entry in the saved speed test times.

private fun Pair<RefDifficulty, Timed<Double>>.timeDepthLabel() =
    "${first.label} $second"

/**
 * Locale.ROOT keeps the output free of locale digits or grouping; 12.6 ms becomes "13".
 */
private fun Pair<RefDifficulty, Timed<Double>>.timeDepthValue() =
    "%.0f".format(Locale.ROOT, second.ms)

// Drops blank entries and those starting with key, then appends entry at the end.
private fun Settings.withSpeedTestTime(key: String, entry: String): Settings {
    // An empty string splits into one blank item, which is dropped.
    val kept = speedTestTimes.split(';').filter { it.isNotBlank() && !it.startsWith(key) }
    // "a=1;b=2" with key "a" and entry "a=3" gives "b=2;a=3".
    return copy(speedTestTimes = (kept + entry).joinToString(";"))
}
