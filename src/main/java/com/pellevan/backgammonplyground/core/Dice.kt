/*
 * Validated roll of two dice, whose derived views ignore die order.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

@Serializable
data class Dice(val d1: Int, val d2: Int) {
    init {
        // Both faces must lie in 1..6.
        require(d1 in 1..6 && d2 in 1..6)
    }

    val isDouble: Boolean get() = d1 == d2

    /** Total pips: the value of a double counts four times. */
    val pips: Int get() = if (isDouble) 4 * d1 else d1 + d2

    /** The two values, larger first. */
    val highFirst: List<Int> get() = listOf(maxOf(d1, d2), minOf(d1, d2))

    /**
     * Dice(3, 6) and Dice(6, 3) both print "63", though equals still tells them apart.
     */
    override fun toString(): String = "${maxOf(d1, d2)}${minOf(d1, d2)}" // e.g. "63"
}
