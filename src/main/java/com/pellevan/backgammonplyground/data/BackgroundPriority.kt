/*
 * Offers two background engine priority choices, each with a label.
 */
package com.pellevan.backgammonplyground.data

/** Priority for background engine work. */
enum class BackgroundPriority(val label: String) {
    LOW("Low"), NORMAL("Normal")
}
