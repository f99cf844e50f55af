/*
 * Holds one checker move from a higher index to a lower one, checked when built; pips is the
 * distance, so 8 to 3 gives 5.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

@Serializable
data class Step(val from: Int, val to: Int) {
    init {
        require(from in 0..24) { "bad from $from" }
        require(to in -1..23) { "bad to $to" }
        require(to < from) { "a step must move forward: $from -> $to" }
    }
    val pips: Int get() = from - to
}
