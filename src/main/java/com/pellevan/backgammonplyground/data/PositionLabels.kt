/*
 * Holds one position's id alongside its labels text.
 */
package com.pellevan.backgammonplyground.data

data class PositionLabels(
    val id: Long,
    val labels: String,
)
