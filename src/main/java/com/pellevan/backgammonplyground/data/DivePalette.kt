/*
 * Lists the selectable board palettes; the two colour-blind entries name their substitute hues in
 * the note text.
 */
package com.pellevan.backgammonplyground.data

/** Board colour palettes, each with a display label and an explanatory note. */
enum class DivePalette(val label: String, val note: String) {
    STANDARD("Standard", "The original colours."),
    RED_GREEN("Red-green",
        "For protanopia and deuteranopia (the common red-green colour blindness): blue, orange, pink, sky blue."),
    BLUE_YELLOW("Blue-yellow", "For tritanopia: red, teal, sky blue, plum."),
    /**
     * Names no hues of its own; its note asks the user to choose each colour.
     */
    CUSTOM("Custom", "Pick each colour yourself."),
}
