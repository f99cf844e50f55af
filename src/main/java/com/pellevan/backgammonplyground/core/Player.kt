/*
 * Numbers the two sides 0 and 1; other swaps between them.
 */
package com.pellevan.backgammonplyground.core

object Player {
    const val HUMAN = 0
    const val CPU = 1

    fun other(p: Int) = 1 - p
}
