/*
 * Checker artwork styles, each with the label shown for choosing it.
 */
package com.pellevan.backgammonplyground.data

enum class CheckerStyle(val label: String) {
    RIMMED("Rimmed"),
    FLAT("Flat"),
    DOUBLE_RING("Double ring"),
    CATALIN("Catalin"),
    SWIRL("Swirl")
}
