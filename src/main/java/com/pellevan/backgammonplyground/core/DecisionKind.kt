/*
 * Names every cube and chequer decision; isResponse and isRaccoonDecision group the kinds that
 * answer a double or a beaver.
 */
package com.pellevan.backgammonplyground.core

/** Which kind of decision is being made. */
enum class DecisionKind {
    /** A chequer play. */
    CHECKER,

    /** A double. */
    DOUBLE,

    /** No double. */
    NO_DOUBLE,

    /** A take/pass facing a double. */
    TAKE,
    /**
     * PASS shares the TAKE comment above and, like TAKE and BEAVER, counts as a response.
     */
    PASS,

    /** A beaver facing a double. */
    BEAVER,

    /** A raccoon facing a beavered double. */
    RACCOON,

    /** No raccoon. */
    NO_RACCOON;

    /** True for the decisions you answer rather than make: `take`/`pass`/`beaver`. */
    val isResponse: Boolean get() = this == TAKE || this == PASS || this == BEAVER

    /** True for the raccoon / no-raccoon decisions. */
    val isRaccoonDecision: Boolean get() = this == RACCOON || this == NO_RACCOON
}
