package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/** One roll in a game's history (dice plus the luck rating, if known). */
@Serializable
data class RollRecord(
    val player: Int,
    val dice: Dice,
    val luck: Float? = null,
    val opening: Boolean = false,
)
