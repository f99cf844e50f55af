package com.pellevan.backgammonplyground.core

/** Mirrors swipe gestures when the opposite swipe direction is chosen. */
object OppositeSwipe {
    /** The (point, delta) to use for a swipe: both flip end-to-end under opposite direction. */
    fun of(point: Int, delta: Int, opposite: Boolean): Pair<Int, Int> =
        if (opposite) (23 - point) to -delta else point to delta
}
