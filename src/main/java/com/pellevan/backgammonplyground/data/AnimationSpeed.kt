/*
 * Four animation speeds, each pairing a label with a delay per step; INSTANT uses zero
 * milliseconds.
 */
package com.pellevan.backgammonplyground.data

/**
 * How fast checker movements are animated, in milliseconds per step.
 */
enum class AnimationSpeed(val label: String, val stepMillis: Long) {
    SLOW("Slow", 650),
    NORMAL("Normal", 380),
    FAST("Fast", 180),
    INSTANT("Instant", 0),
}
