/*
 * Three meter display choices, from hidden to bar with numbers.
 */
package com.pellevan.backgammonplyground.data

/** What the meter shows. */
enum class MeterMode(val label: String) {
    OFF("Off"),
    BAR("Bar"),
    BAR_AND_NUMBERS("Bar and numbers"),
}
