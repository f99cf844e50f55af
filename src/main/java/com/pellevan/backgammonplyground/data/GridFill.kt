/*
 * Lists the grid fill styles, each with its display label.
 */
package com.pellevan.backgammonplyground.data

enum class GridFill(val label: String) {
    SOLID("Solid"),
    FIXED_BARS("Fixed bars"),
    BARS("Expandable bars"),
    BLOCKS("Blocks"),
}
