/*
 * Lists the six phases a match can be in.
 */
package com.pellevan.backgammonplyground.core

/** What phase the match is in. */
enum class Phase {
    OPENING,
    PRE_ROLL,
    DOUBLED,
    BEAVERED,
    MOVING,
    OVER,
}
