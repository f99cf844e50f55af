/*
 * Turns a per-item content-type function into an index-based one, and the index must lie within
 * items.
 */
package com.pellevan.backgammonplyground.ui.home

private class HistoryItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
