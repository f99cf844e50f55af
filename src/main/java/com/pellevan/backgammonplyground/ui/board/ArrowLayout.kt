/*
 * Holds one arrow's endpoints and adjustable bend, recomputing its direction on every read.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.Offset

/** One arrow's resolved geometry. [dir] is the unit vector from [start] to [end]. */
internal class ArrowLayout(
    val arrow: MoveArrow,
    val move: Int,
    val start: Offset,
    val end: Offset,
    var bend: Float,
) {
    val dir: Offset
        get() {
            val chord = end - start
            // The floor of 1 avoids dividing by zero when start equals end, giving a zero vector
            // instead.
            val d = chord.getDistance().coerceAtLeast(1f)
            return chord / d
        }
}
