/*
 * Turns a perfect engine decision into a possibly weaker one. Each public method first lets draw
 * decide whether this decision is a mistake and of which band. It then either keeps the best
 * choice or swaps in one whose factor-scaled loss matches that band and stays under maxMistake.
 * All randomness comes from the single rng, so seeding it fixes the whole sequence of choices.
 */
package com.pellevan.backgammonplyground.core

import java.util.Random

/**
 * Deliberately degrades a perfect engine decision to emulate a player of a given strength.
 *
 * Each decision draws a mistake event: BLUNDER with probability [MistakeRate.blunders], ERROR with
 * probability [MistakeRate.errors], nothing otherwise. When an event is drawn, a move or action whose
 * scaled loss falls in that severity band (and within [MistakeRate.maxMistake]) is played instead of
 * the best one; if none exists, the best decision is kept.
 */
class MistakeMaker(
    private val rate: MistakeRate,
    private val rng: Random = Random(),
) {
    /** Per-decision mistake event draw: a BLUNDER band, an ERROR band, or null. */
    private fun draw(): Severity? {
        // One uniform value in [0,1) picks the band by cumulative thresholds. With blunders 0.03
        // and errors 0.15, u below 0.03 is BLUNDER, 0.03 up to 0.18 is ERROR, and the remaining
        // 82% draw no mistake.
        val u = rng.nextFloat()
        return when {
            u < rate.blunders -> Severity.BLUNDER
            u < rate.blunders + rate.errors -> Severity.ERROR
            else -> null
        }
    }

    /**
     * Pick a (sometimes deliberately degraded) checker move. The equity loss of each candidate is
     * multiplied by [factor] before the severity and [MistakeRate.maxMistake] checks.
     *
     * Among the candidates whose loss lands in the drawn band, the three with the highest equity
     * form the pool, and one of them is picked at random. If no move matches the drawn band the
     * best move is returned.
     */
    fun checker(ranked: List<Candidate>, factor: Float): Move {
        // An empty list returns Move.NONE without consuming a random number.
        if (ranked.isEmpty()) return Move.NONE
        // The first entry is taken as best, so callers must pass candidates ordered best-first,
        // since every loss is measured from it.
        val best = ranked.first()
        val drawn = draw() ?: return best.move
        // Example: best 0.50, candidate 0.42 and factor 1.5 give a loss of 0.12; the candidate is
        // kept if severity(0.12) equals the drawn band and 0.12 ≤ maxMistake.
        val pool = ranked.filter { c ->
            val loss = (best.equity - c.equity) * factor
            XgRules.severity(loss) == drawn && loss <= rate.maxMistake
        }
            .sortedByDescending { it.equity }
            .take(3)
        // No move lands in the drawn band: just play best.
        return if (pool.isEmpty()) best.move else pool[rng.nextInt(pool.size)].move
    }

    /**
     * Possibly invert a double decision, but only when a mistake event is drawn and the inversion's
     * scaled error falls in that band and within the loss cap. Returns false when
     * [CubeEval.cubeAvailable] is false.
     */
    fun double_(eval: CubeEval, factor: Float): Boolean {
        if (!eval.cubeAvailable) return false // no cube decision to make — never invent one
        val correct = eval.shouldDouble
        val inverted = !correct
        // The scaled cost of giving the opposite answer decides the flip; the early return means
        // no random number is drawn when the cube is unavailable.
        return if (flip(DecisionMath.doubleError(eval, inverted) * factor)) inverted else correct
    }

    /** Possibly invert a take/pass decision (same rule as [double_]). */
    fun take(eval: CubeEval, factor: Float): Boolean {
        val correct = eval.shouldTake
        val inverted = !correct
        return if (flip(DecisionMath.takeError(eval, if (inverted) DecisionKind.TAKE else DecisionKind.PASS) * factor)) inverted else correct
    }

    /** True only when a mistake event is drawn, the error is within the cap and lands in the drawn band. */
    private fun flip(wrongUnits: Float): Boolean {
        // With no event the answer is false at once; the cap and band tests apply only after a
        // band has been drawn.
        val drawn = draw() ?: return false
        return wrongUnits <= rate.maxMistake && XgRules.severity(wrongUnits) == drawn
    }
}
