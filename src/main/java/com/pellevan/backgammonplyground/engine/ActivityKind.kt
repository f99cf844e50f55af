/*
 * Three kinds an EngineActivity can declare: play, analysis or background.
 */
package com.pellevan.backgammonplyground.engine

/** The kind of a registered engine activity. */
enum class ActivityKind {
    PLAY,
    ANALYSIS,
    BACKGROUND
}
