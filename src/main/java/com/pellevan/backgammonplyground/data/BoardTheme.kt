/*
 * Selectable board colour schemes; each constant carries the text label shown when listing the
 * choice.
 */
package com.pellevan.backgammonplyground.data

enum class BoardTheme(val label: String) {
    GRAY("Alex's"),
    CLASSIC("Classic"),
    CLAUDE("Claude's"),
    WALNUT("Walnut & ivory"),
    NAVY("Navy tournament"),
    LEATHER("Red leather"),
    OLIVE("Olive & cream"),
    CONTRAST("High contrast"),

    /** User-defined colours. */
    CUSTOM("My design"),
}
