/*
 * Holds the doubling cube's value and owner, defaulting to a centred cube worth 1.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/**
 * Marked for kotlinx.serialization, so renaming value or owner changes the encoded field names.
 */
@Serializable
data class CubeState(
    /** The cube value: 1, 2, 4, 8, ... */
    val value: Int = 1,
    /** Which player owns the cube: 0, 1, or -1 for centred. */
    val owner: Int = -1,
) {
    /** The cube is centred and either side may double. */
    val centred: Boolean get() = owner == -1

    /** [player] may turn the cube now: it is centred or that side owns it. */
    fun canBeTurnedBy(player: Int): Boolean = owner == -1 || owner == player
}
