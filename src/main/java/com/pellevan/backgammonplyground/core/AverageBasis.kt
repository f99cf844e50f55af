/*
 * Chooses which of a mistake's original and last-answer errors count toward an average, falling
 * back when one is missing.
 */
package com.pellevan.backgammonplyground.core

/** Which errors an average error is taken over. */
enum class AverageBasis(val label: String) {
    ORIGINAL("Original error"),
    ORIGINAL_AND_LAST("Original error and last answer"),
    // Last answer only, except for the mistakes never answered: those stand at their original error.
    LAST("Last answer only");

    /** The basis's error for one mistake, each argument null when its error was never taken. */
    fun of(original: Float?, last: Float?): Float? = when (this) {
        ORIGINAL -> original
        // When both are present it takes the mean, for example 0.08 and 0.02 give 0.05. Otherwise
        // it takes whichever is present, or null if neither is.
        ORIGINAL_AND_LAST -> if (original != null && last != null) (original + last) / 2f
            else original ?: last
        LAST -> last ?: original
    }
}
