/*
 * Shared lambda that maps every item to null.
 */
package com.pellevan.backgammonplyground.ui.positions

private val LearnedScreenItemKeyDefault: (Any?) -> Any? = { null }
