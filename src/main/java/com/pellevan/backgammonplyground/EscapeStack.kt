/*
 * Esc handlers are kept in last-in-first-out order, so only the newest registration responds.
 */
package com.pellevan.backgammonplyground

// Ordered stack of currently-active Esc handlers. handle() fires only the most recently added
// handler and reports whether there was one to consume the Esc.
class EscapeStack {
    private val stack = ArrayList<() -> Unit>()
    fun add(h: () -> Unit) { stack.add(h) }
    fun remove(h: () -> Unit) { stack.remove(h) }
    /**
     * With an empty stack this returns false and calls nothing.
     */
    fun handle(): Boolean = stack.lastOrNull()?.also { it() } != null
}
