/*
 * Pairs each cube answer with a display label and double and take flags.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.DecisionKind

/** The answer to a cube-decision position. */
enum class CubeAnswer(val label: String, val double: Boolean, val take: Boolean) {
    NO_DOUBLE("No double", false, true),
    TOO_GOOD("Too good to double", false, false),
    DOUBLE_TAKE("Double, take", true, true),
    DOUBLE_PASS("Double, pass", true, false),
    ;

    /**
     * Only the double flag counts here, so TOO_GOOD gives NO_DOUBLE and DOUBLE_PASS gives DOUBLE.
     */
    val kind: DecisionKind get() = if (double) DecisionKind.DOUBLE else DecisionKind.NO_DOUBLE
}
