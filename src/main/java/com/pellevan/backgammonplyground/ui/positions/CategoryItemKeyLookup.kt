/*
 * Turns an item-based key function into an index-based one over a fixed list.
 */
package com.pellevan.backgammonplyground.ui.positions

/** Maps an item index to the key of the item at that index. */
class CategoryItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
