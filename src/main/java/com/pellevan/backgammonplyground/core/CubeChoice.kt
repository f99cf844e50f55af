/*
 * Maps each selectable cube option to the DecisionKind it scores as and prices it against a
 * CubeEval through DecisionMath. The combined options split in two: kind gives the doubling half
 * (DOUBLE) and answer gives the response half, and error adds the two parts. isResponse here
 * covers only TAKE and PASS.
 */
package com.pellevan.backgammonplyground.core

/**
 * The cube options a player can pick: doubling options ([NO_DOUBLE], [DOUBLE], [DOUBLE_TAKE],
 * [DOUBLE_PASS]) or responses to a double ([TAKE] / [PASS]).
 */
enum class CubeChoice(val label: String) {
    NO_DOUBLE("No double"),
    DOUBLE_TAKE("Double, take"),
    DOUBLE_PASS("Double, pass"),
    DOUBLE("Double"),
    TAKE("Take"),
    PASS("Pass");

    /** True for the two response options, [TAKE] and [PASS]. */
    val isResponse: Boolean
        get() = this == TAKE || this == PASS

    /** The decision kind this option belongs to; the combined options count as a double. */
    val kind: DecisionKind
        get() = when (this) {
            NO_DOUBLE -> DecisionKind.NO_DOUBLE
            DOUBLE, DOUBLE_TAKE, DOUBLE_PASS -> DecisionKind.DOUBLE
            TAKE -> DecisionKind.TAKE
            PASS -> DecisionKind.PASS
        }

    /** The response part of a combined option, or null for the others. */
    val answer: DecisionKind?
        get() = when (this) {
            DOUBLE_TAKE -> DecisionKind.TAKE
            DOUBLE_PASS -> DecisionKind.PASS
            else -> null
        }

    /**
     * The error of this option against [eval].
     * - A doubling option is measured with [DecisionMath.doubleError].
     * - A combined option adds the [DecisionMath.takeError] of its response.
     * - A response is measured with [DecisionMath.takeError] alone.
     */
    fun error(eval: CubeEval): Float = when (this) {
        NO_DOUBLE -> DecisionMath.doubleError(eval, false)
        DOUBLE -> DecisionMath.doubleError(eval, true)
        // answer!! cannot fail here, since answer is non-null exactly for these two options;
        // DOUBLE_PASS, for instance, costs doubleError(eval, true) plus takeError(eval, PASS).
        DOUBLE_TAKE, DOUBLE_PASS -> DecisionMath.doubleError(eval, true) + DecisionMath.takeError(eval, answer!!)
        // For TAKE and PASS, kind is TAKE or PASS itself.
        TAKE, PASS -> DecisionMath.takeError(eval, kind)
    }
}
