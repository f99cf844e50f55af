/*
 * Lists three difficulty levels, each carrying the text shown for it.
 */
package com.pellevan.backgammonplyground.core

/** Difficulty levels, each with a display label. */
enum class RefDifficulty(val label: String) {
    EASY("Easy"), AVERAGE("Average"), HARD("Hard")
}
