/*
 * Each constant carries only a display label; AUTOMATIC's label calls it a fixed threshold.
 */
package com.pellevan.backgammonplyground.data

/** How a position becomes an errors-trainer card. */
enum class ErrorsMode(val label: String) {
    MANUAL("Manual"),
    AUTOMATIC("Fixed threshold"),
    ADAPTIVE("Adaptive (experimental)"),
    TOP_X("Top X per match"),
}
