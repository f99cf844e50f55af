/*
 * Lists the three PR scopes, each with its display label.
 */
package com.pellevan.backgammonplyground.ui.stats

/** PR scope. */
internal enum class PrKind(val label: String) {
    TOTAL("Total"),
    CHECKER("Checker"),
    CUBE("Cube"),
}
