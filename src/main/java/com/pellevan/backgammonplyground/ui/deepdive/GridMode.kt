/*
 * Display modes for the candidate tray, each with its shown label.
 */
package com.pellevan.backgammonplyground.ui.deepdive

/** How the tray paints the candidate cells; [label] is the display name. */
enum class GridMode(val label: String) {
    COLOUR("Colour"), LEAD("Lead"), EQUITY("Equity"), CLOSE("Close plays"),
}
