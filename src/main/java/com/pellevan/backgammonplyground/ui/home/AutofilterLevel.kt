/*
 * Labels the autofilter levels; a level keeps an error class only if its key string is in the
 * level's set.
 */
package com.pellevan.backgammonplyground.ui.home

/** Which error classes an autofilter keeps; an empty set keeps any. */
internal enum class AutofilterLevel(val label: String, val keys: Set<String>) {
    ANY("Any", emptySet()),
    ERRORS("Errors and blunders", setOf("ERROR", "BLUNDER")),
    BLUNDERS("Blunders only", setOf("BLUNDER"));
}
