/*
 * Exposes gapOf on one captured DeepDiveState as a plain function value.
 */
package com.pellevan.backgammonplyground.ui.deepdive

internal class GapOfReference(private val receiver: DeepDiveState) : (Int) -> Float? {
    override fun invoke(p1: Int): Float? = receiver.gapOf(p1)
}
