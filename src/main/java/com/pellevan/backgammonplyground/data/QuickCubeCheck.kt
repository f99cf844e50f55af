/*
 * Pairs each display label with a ply count; OFF uses zero plies.
 */
package com.pellevan.backgammonplyground.data

enum class QuickCubeCheck(
    val label: String,
    val plies: Int,
) {
    OFF("Off", 0),
    ONE("1-ply", 1),
    TWO("2-ply", 2),
}
