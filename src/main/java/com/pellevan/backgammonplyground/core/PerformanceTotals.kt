/*
 * Keeps an immutable running tally of how well decisions were played, for serialization and
 * display. Each call to add or addRoll returns a new copy with one decision or roll added, and
 * plus merges two tallies field by field. The derived getters combine the buckets into totals and
 * into performance ratings, which are null when there is nothing to divide by.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/** Aggregated weighted error and error/blunder counts, split into checker, double and take
 *  decisions, plus move, luck and roll tallies. */
@Serializable
data class PerformanceTotals(
    val checkerDecisions: Int = 0,
    val checkerError: Double = 0.0,
    val checkerErrors: Int = 0,
    val checkerBlunders: Int = 0,
    val doubleDecisions: Int = 0,
    val doubleError: Double = 0.0,
    val doubleErrors: Int = 0,
    val doubleBlunders: Int = 0,
    val takeDecisions: Int = 0,
    val takeError: Double = 0.0,
    val takeErrors: Int = 0,
    val takeBlunders: Int = 0,
    val moves: Int = 0,     // checker plays, counted or not
    val luck: Double = 0.0, // summed roll luck
    val rolls: Int = 0,     // rolls added via addRoll
) {
    val decisions get() = checkerDecisions + doubleDecisions + takeDecisions

    /**
     * Each recorded decision adds at most one here, because add never marks one decision as both
     * an error and a blunder.
     */
    val mistakes get() = checkerErrors + checkerBlunders + doubleErrors + doubleBlunders + takeErrors + takeBlunders

    /** Cube decisions — double + take. */
    val cubeDecisions get() = doubleDecisions + takeDecisions

    /**
     * Any weighted error that add receives for an uncounted play is not in this sum, so it never
     * reaches the ratings.
     */
    val totalError get() = checkerError + doubleError + takeError

    /** Cube error — double + take. */
    val cubeError get() = doubleError + takeError

    /** 500 × average error per decision; null if there are no decisions. */
    val pr: Double?
        get() = if (decisions == 0) null else XgRules.PR_SCALE * totalError / decisions

    /**
     * This is the checker-only rating: with checkerError 0.3 over 50 checker decisions it gives
     * 500 × 0.3 / 50 = 3.0.
     */
    val checkerPr: Double?
        get() = if (checkerDecisions == 0) null else XgRules.PR_SCALE * checkerError / checkerDecisions

    /**
     * Raccoon and beaver decisions are in this rating as well, through the double and take
     * buckets.
     */
    val cubePr: Double?
        get() = if (cubeDecisions == 0) null else XgRules.PR_SCALE * cubeError / cubeDecisions

    /**
     * The arguments are positional, so their order must match the constructor order exactly, or
     * fields get summed into the wrong slot.
     */
    operator fun plus(o: PerformanceTotals) = PerformanceTotals(
        checkerDecisions + o.checkerDecisions, checkerError + o.checkerError,
        checkerErrors + o.checkerErrors, checkerBlunders + o.checkerBlunders,
        doubleDecisions + o.doubleDecisions, doubleError + o.doubleError,
        doubleErrors + o.doubleErrors, doubleBlunders + o.doubleBlunders,
        takeDecisions + o.takeDecisions, takeError + o.takeError,
        takeErrors + o.takeErrors, takeBlunders + o.takeBlunders,
        moves + o.moves, luck + o.luck, rolls + o.rolls,
    )

    /** Files [weightedError] into the bucket for [kind] when [counted]; its XG severity decides
     *  between error and blunder. Checker plays always add a move. */
    fun add(kind: DecisionKind, counted: Boolean, weightedError: Float): PerformanceTotals {
        val sev = XgRules.severity(weightedError)
        // A blunder counts only as a blunder, so e and b are never both 1.
        val e = if (sev.atLeast(Severity.ERROR) && sev != Severity.BLUNDER) 1 else 0
        val b = if (sev == Severity.BLUNDER) 1 else 0
        // The error is widened to Double so that the totals add up in Double.
        val err = weightedError.toDouble()
        return when (kind) {
            // An uncounted checker play still adds a move but no decision or error, so moves can
            // be larger than checkerDecisions.
            DecisionKind.CHECKER -> copy(
                checkerDecisions = checkerDecisions + if (counted) 1 else 0,
                checkerError = checkerError + if (counted) err else 0.0,
                checkerErrors = checkerErrors + if (counted) e else 0,
                checkerBlunders = checkerBlunders + if (counted) b else 0,
                moves = moves + 1,
            )
            // An uncounted cube decision returns this unchanged and leaves no trace at all.
            DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE -> if (!counted) this else copy(
                doubleDecisions = doubleDecisions + 1, doubleError = doubleError + err,
                doubleErrors = doubleErrors + e, doubleBlunders = doubleBlunders + b,
            )
            DecisionKind.TAKE, DecisionKind.PASS -> if (!counted) this else copy(
                takeDecisions = takeDecisions + 1, takeError = takeError + err,
                takeErrors = takeErrors + e, takeBlunders = takeBlunders + b,
            )
            // Raccoon decisions go into the double bucket, beaver decisions into the take bucket.
            DecisionKind.RACCOON, DecisionKind.NO_RACCOON -> if (!counted) this else copy(
                doubleDecisions = doubleDecisions + 1, doubleError = doubleError + err,
                doubleErrors = doubleErrors + e, doubleBlunders = doubleBlunders + b,
            )
            DecisionKind.BEAVER -> if (!counted) this else copy(
                takeDecisions = takeDecisions + 1, takeError = takeError + err,
                takeErrors = takeErrors + e, takeBlunders = takeBlunders + b,
            )
        }
    }

    /** Adds one roll and its luck; a null luck counts as zero. */
    fun addRoll(luck: Float?) = copy(
        luck = this.luck + (luck?.toDouble() ?: 0.0),
        rolls = rolls + 1,
    )
}
