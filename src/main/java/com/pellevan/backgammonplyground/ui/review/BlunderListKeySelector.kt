/*
 * Maps a list index to the key of the item at that index; the index must lie within items.
 */
package com.pellevan.backgammonplyground.ui.review

private class BlunderListKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
