/*
 * Ranks checker-play errors from best to blunder, each with a display label and a seriousness
 * comparison by declaration order.
 */
package com.pellevan.backgammonplyground.core

/** How bad a checker-play error is. */
enum class Severity(val label: String) {
    NONE("Best"), INACCURACY("Inaccuracy"), ERROR("Error"), BLUNDER("Blunder");

    /** True when this severity is at least as serious as [other]. Order is by declaration ordinal. */
    fun atLeast(other: Severity): Boolean = ordinal >= other.ordinal
}
