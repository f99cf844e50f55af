/*
 * Turns a list index into a key by passing the index and the item at that index to the key
 * function.
 */
package com.pellevan.backgammonplyground.ui.review

internal class DecisionListItemsIndexed(private val key: (index: Int, item: Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
