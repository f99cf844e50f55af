package com.pellevan.backgammonplyground.core

/**
 * Move filtering modes: a [within] window on the distance from the best
 * move's value, plus a display [label].
 */
enum class MoveFilter(val within: Float, val label: String) {
    /** Moves within ±0.04 of the best value. */
    NARROW(0.04f, "±0.04"),
    /** Moves within ±0.08 of the best value. */
    NORMAL(0.08f, "±0.08"),
    /** Moves within ±0.16 of the best value. */
    WIDE(0.16f, "pruned"),
    /** No filtering: the full move set. */
    ALL(Float.POSITIVE_INFINITY, "all moves"),

    /** ±0.16 window, labelled "fast". */
    FAST(0.16f, "fast");
}
