/*
 * A stateless singleton function object, so every use shares one instance.
 */
package com.pellevan.backgammonplyground.ui.home

// Default per-item lambda for the history list: yields null for every item.
private object HistoryItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
