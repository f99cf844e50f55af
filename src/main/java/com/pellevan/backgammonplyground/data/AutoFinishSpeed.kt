/*
 * Maps each Auto-finish pause choice to a label and a delay from 100 to 2000 ms.
 */
package com.pellevan.backgammonplyground.data

/** Pause between Auto-finish steps. */
enum class AutoFinishSpeed(val label: String, val pauseMillis: Long) {
    S01("0.1 s", 100), S03("0.3 s", 300), S05("0.5 s", 500), S10("1 s", 1000), S20("2 s", 2000)
}
