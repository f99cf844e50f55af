/*
 * Provides a single stateless key function that fits wherever an item-to-key lambda is expected.
 */
package com.pellevan.backgammonplyground.ui.positions

/** Default item key: none, so the list falls back to index-based keys. */
object CategoryItemsKeyNull : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
