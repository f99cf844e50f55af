/*
 * Prints elapsed milliseconds through fmt, prefixed with > when the run hit its cap.
 */
package com.pellevan.backgammonplyground.ui.home

/** A timed run: elapsed milliseconds, and whether it was capped. */
internal data class Timed(
    val ms: Double,
    val capped: Boolean,
) {
    override fun toString(): String = if (capped) ">${fmt(ms)}" else fmt(ms)
}
