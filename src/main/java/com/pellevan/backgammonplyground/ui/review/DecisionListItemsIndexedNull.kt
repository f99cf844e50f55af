/*
 * Returns null for every index that is in range.
 */
package com.pellevan.backgammonplyground.ui.review

/** Content type for the indexed items: none. */
internal class DecisionListItemsIndexedNull(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item means an index outside the list still throws, even though the item is
        // never used.
        items[index]
        return null
    }
}
