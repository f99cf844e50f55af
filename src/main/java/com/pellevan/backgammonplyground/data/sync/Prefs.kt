/*
 * Serializable labels and boards, each list paired with its own Long that defaults to zero.
 */
package com.pellevan.backgammonplyground.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class Prefs(
    val labels: List<String> = emptyList(),
    val labelsAt: Long = 0,
    val boards: List<String?> = emptyList(),
    val boardsAt: Long = 0,
)
