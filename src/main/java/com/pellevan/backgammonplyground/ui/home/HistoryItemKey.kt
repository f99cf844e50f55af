/*
 * Turns a per-item key function into an index-based one by looking up the item in the list.
 */
package com.pellevan.backgammonplyground.ui.home

private class HistoryItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
