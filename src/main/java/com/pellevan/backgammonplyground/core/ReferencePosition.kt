/*
 * Wraps one curated position: its XGID is parsed into a setup the first time it is read, and the
 * title joins the difficulty label with the decision kind.
 */
package com.pellevan.backgammonplyground.core

/**
 * A hand-curated reference position, given by its XGID.
 */
class ReferencePosition(
    val cube: Boolean,
    val difficulty: RefDifficulty,
    val xgid: String,
    /** What the position is notable for. */
    val note: String,
) {
    val setup: PositionSetup by lazy { PositionIds.parseXgid(xgid) }
    val title: String get() = "${difficulty.label} ${if (cube) "cube decision" else "checker play"}"
}
