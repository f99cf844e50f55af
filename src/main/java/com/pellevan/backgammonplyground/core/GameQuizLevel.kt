/*
 * Each level maps to an equity threshold. The presets ignore the custom argument, which only
 * CUSTOM returns.
 */
package com.pellevan.backgammonplyground.core

/** Preset (or custom) error thresholds in equity, compared against the scaled values
 *  [GameQuizPick] carries. */
enum class GameQuizLevel(val label: String) {
    ERROR("Error"),
    BLUNDER("Blunder"),
    CUSTOM("Custom");

    fun value(custom: Float) = when (this) {
        ERROR -> 0.020f
        BLUNDER -> 0.080f
        CUSTOM -> custom
    }
}
