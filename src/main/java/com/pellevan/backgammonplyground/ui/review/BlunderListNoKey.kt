/*
 * The Nothing? result lets this stand in wherever a nullable item selector is expected.
 */
package com.pellevan.backgammonplyground.ui.review

// Yields null for every item.
private object BlunderListNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
