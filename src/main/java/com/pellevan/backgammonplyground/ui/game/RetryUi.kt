/*
 * Holds the retry screen's state; when built with no arguments, the answer starts hidden.
 */
package com.pellevan.backgammonplyground.ui.game

data class RetryUi(
    /** Whether the answer has been revealed. */
    val revealed: Boolean = false,
)
