/*
 * Counts a decision as a blunder only for player 0, without a hint, by the severity of its
 * match-weighted error. It also lists a game's blunders.
 */
package com.pellevan.backgammonplyground.core

/** What counts as a blunder, in one place. */
object Blunders {

    /** Whether a weighted error makes this decision of player 0, taken without a hint, a blunder. */
    fun isBlunder(d: DecisionRecord, weightedError: Float, min: Severity = Severity.BLUNDER): Boolean =
        d.player == 0 && !d.hinted && XgRules.severity(weightedError).atLeast(min)

    /** The blunders of a game, by decision index, with their errors weighted for [matchLength]. */
    fun of(game: GameState, matchLength: Int): List<Pair<Int, Float>> {
        val factor = XgRules.errorFactor(matchLength)
        return game.decisions.mapIndexedNotNull { i, d ->
            val w = d.error?.times(factor) ?: return@mapIndexedNotNull null
            if (isBlunder(d, w)) i to w else null
        }
    }
}
