/*
 * Private (Int, Int) -> Int object returning p1 + p2; overflow wraps silently.
 */
package com.pellevan.backgammonplyground.ui.board

private object IntPlusSecond : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int) = p1 + p2
}
