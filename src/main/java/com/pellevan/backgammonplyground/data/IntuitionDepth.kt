/*
 * Lists the selectable Intuition evaluation depths, each pairing a display label with its ply
 * count.
 */
package com.pellevan.backgammonplyground.data

/**
 * How deep to evaluate a position for Intuition.
 *
 * `plies == 0` means "reuse the current Analysis level".
 */
enum class IntuitionDepth(val label: String, val plies: Int) {
    SAME("Same as Analysis", 0),
    ONE("1-ply", 1),
    TWO("2-ply", 2),
    /**
     * Three plies is the deepest depth offered.
     */
    THREE("3-ply", 3),
}
