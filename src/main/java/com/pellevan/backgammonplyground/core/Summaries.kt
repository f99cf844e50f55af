/*
 * Folds a finished game's decision records and rolls into a GameSummary. Each decision's error is
 * weighted by the match-length factor and summed for its player and decision kind. Each roll's
 * luck is added to the roller's totals. The game's result must already be set, or requireNotNull
 * throws.
 */
package com.pellevan.backgammonplyground.core

/**
 * Game summary bookkeeping.
 *
 * At game end the per-decision records and per-roll luck are folded into per-side totals: summed
 * errors and counts per decision kind, accumulated roll luck, and the dice distribution.
 */
object Summaries {

    fun of(game: GameState, matchLength: Int): GameSummary {
        val factor = XgRules.errorFactor(matchLength)
        val perf = MutableList(2) { PerformanceTotals() }
        // Prefer the first try's error when the decision records one.
        for (d in game.decisions) {
            val t = d.firstTry
            // A missing error counts as zero, but the decision's counted flag is still passed
            // through.
            perf[d.player] = if (t != null) perf[d.player].add(t.kind, t.counted, (t.error ?: 0f) * factor)
            else perf[d.player].add(d.kind, d.counted, (d.error ?: 0f) * factor)
        }
        val dice = MutableList(2) { DiceTotals() }
        for (r in game.rolls) {
            perf[r.player] = perf[r.player].addRoll(r.luck)
            // Opening rolls count toward luck but are kept out of the dice distribution.
            if (!r.opening) dice[r.player] = dice[r.player].add(r.dice)
        }
        val res = requireNotNull(game.result)
        return GameSummary(res, perf, dice, game.crawford, game.cube.value)
    }
}
