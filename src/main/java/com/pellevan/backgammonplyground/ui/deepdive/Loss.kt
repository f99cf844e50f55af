/*
 * Sealed loss states; only Value carries a number, counting as best at 0.0005 or below.
 */
package com.pellevan.backgammonplyground.ui.deepdive

/** What the grid needs to know about a candidate's loss. */
sealed interface Loss {
    data class Value(val v: Float) : Loss {
        val best: Boolean get() = v <= 0.0005f
    }
    data object Pending : Loss
    data object Illegal : Loss
}
