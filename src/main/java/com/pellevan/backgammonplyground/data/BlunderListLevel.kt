/*
 * Enum pairing each blunder-list filter option's label with the minimum severity a roll needs to
 * appear.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Severity

/** Which severities qualify a roll as a "blunder" in the blunder list. */
enum class BlunderListLevel(val label: String, val minSeverity: Severity) {
    BLUNDERS("Blunders only", Severity.BLUNDER),
    ERRORS("Errors and blunders", Severity.ERROR),
}
