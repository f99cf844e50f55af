/*
 * Each label shows one sample error: 0.026 Eq equals 26.0 mEq.
 */
package com.pellevan.backgammonplyground.data

/** The unit in which error magnitudes are displayed. */
enum class ErrorUnit(val label: String) {
    EQ("Eq (0.026)"),
    MEQ("mEq (26.0)"),
}
