/*
 * Private function object that adds two Ints; overflowing sums wrap around.
 */
package com.pellevan.backgammonplyground.ui.board

private object IntPlusFirst : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int) = p1 + p2
}
