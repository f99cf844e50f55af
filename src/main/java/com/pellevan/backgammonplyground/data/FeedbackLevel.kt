/*
 * Maps each feedback setting to a severity floor: INACCURACY for ALL, ERROR for ERRORS, BLUNDER
 * for BLUNDERS, and no floor for OFF.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Severity

/**
 * How much per-move feedback the user wants.
 *
 * [minSeverity] is the lowest severity that gets feedback; null means none.
 */
enum class FeedbackLevel(val label: String, val minSeverity: Severity?) {
    OFF("Off", null),
    BLUNDERS("Blunders only", Severity.BLUNDER),
    ERRORS("Errors and blunders", Severity.ERROR),
    ALL("Any non-best move", Severity.INACCURACY),
}
