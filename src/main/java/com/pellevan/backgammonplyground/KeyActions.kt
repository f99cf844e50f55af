/*
 * Global stack of key handlers; handle tries the newest first and stops at the first that returns
 * true.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.input.key.KeyEvent

object KeyActions {
    private val stack = mutableListOf<(KeyEvent) -> Boolean>()

    fun add(h: (KeyEvent) -> Boolean) { stack.add(h) }
    fun remove(h: (KeyEvent) -> Boolean) { stack.remove(h) }

    fun handle(e: KeyEvent): Boolean {
        return stack.asReversed().any { handler -> handler(e) }
    }
}
