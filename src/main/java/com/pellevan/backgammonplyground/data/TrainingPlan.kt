/*
 * Pairs each training preset with a display label and an error level, with null for CUSTOM.
 */
package com.pellevan.backgammonplyground.data

/**
 * Training presets with their error levels; [CUSTOM] has no fixed level.
 */
enum class TrainingPlan(val label: String, val level: Float?) {
    ERROR("Error", 0.02f),
    BLUNDER("Blunder", 0.08f),
    BIG_BLUNDER("Big blunder", 0.12f),
    CUSTOM("Custom", null),
}
