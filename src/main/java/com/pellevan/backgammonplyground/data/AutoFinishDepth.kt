/*
 * Pairs each Auto-finish depth choice with a label and ply count.
 */
package com.pellevan.backgammonplyground.data

/** Search depth used by Auto-finish, in plies. */
enum class AutoFinishDepth(val label: String, val plies: Int) {
    ONE("1-ply", 1), TWO("2-ply", 2), THREE("3-ply", 3)
}
