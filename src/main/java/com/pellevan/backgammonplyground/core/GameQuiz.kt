/*
 * Turns a match's recorded decisions into quiz sessions. `decisions` flattens the per-game lists
 * into scaled picks and drops any decision without a gap. `matches` and `matching` filter those
 * picks by the rules' cube, side and stop settings. `pick` then ranks the survivors, applies the
 * limit and sets the final order. Nothing is stored between calls, and all shuffling goes through
 * the caller's `Random`.
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.abs
import kotlin.random.Random

object GameQuiz {

    /** Scored decisions from every game in the match, in game and move order — the pool
     *  [pick] samples from. Uncounted, pending and auto decisions are excluded. Each carries
     *  its game and move indices; error and gap are scaled by the match length's error factor. */
    fun decisions(games: List<List<DecisionRecord>>, matchLength: Int): List<GameQuizPick> {
        // The factor is computed once per call and scales both error and gap, so thresholds
        // compare against scaled values.
        val errorFactor = XgRules.errorFactor(matchLength)
        return games.flatMapIndexed { g, ds ->
            ds.mapIndexedNotNull { i, d ->
                if (!d.counted || d.auto || d.pending) return@mapIndexedNotNull null
                // A decision whose gap is null is dropped entirely, for example a checker play
                // with no dice or candidates, or a cube decision with no evaluation. A null
                // `scoredError` counts as 0, and a negative one is clamped to 0.
                val gap = gap(d) ?: return@mapIndexedNotNull null
                // an unreachable second play (+∞ gap) stays unscaled, as no gap
                GameQuizPick(g, i, d, (d.scoredError ?: 0f).coerceAtLeast(0f) * errorFactor,
                    gap.takeIf { abs(it) <= Float.MAX_VALUE }?.times(errorFactor))
            }
        }
    }

    /** The margin to the runner-up: for a checker decision, the equity the second-best play
     *  gives up; for a cube decision, the second-smallest error among the possible actions.
     *  With no second play the gap is +∞. Unscaled; [decisions] scales it. */
    private fun gap(d: DecisionRecord): Float? {
        return when (d.reviewKind) {
            // Example: best equity 0.50 and second 0.47 give a gap of 0.03. If the second play is
            // the better one, the gap clamps to 0.
            DecisionKind.CHECKER -> d.checker?.takeIf { d.dice != null && it.candidates.isNotEmpty() }
                ?.let { chk -> chk.candidates.getOrNull(1)?.let { (chk.bestEquity - it.equity).coerceAtLeast(0f) }
                    ?: Float.POSITIVE_INFINITY }
            // With two options, index 1 is the larger error. For example, errors 0.00 and 0.04
            // give a gap of 0.04.
            DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE -> d.cubeEval?.let { e ->
                listOf(DecisionMath.doubleError(e, true, d.beavers), DecisionMath.doubleError(e, false, d.beavers)).sorted()[1]
            }
            // Beaver joins the options only when beavers are allowed, so index 1 is the
            // second-smallest of two or three errors.
            DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER -> d.cubeEval?.let { e ->
                (listOf(DecisionKind.TAKE, DecisionKind.PASS) +
                 if (d.beavers) listOf(DecisionKind.BEAVER) else emptyList())
                    .map { DecisionMath.takeError(e, it, d.beavers) }.sorted()[1]
            }
            else -> null
        }
    }

    /** Whether one decision qualifies under the rules. */
    fun matches(p: GameQuizPick, r: GameQuizRules): Boolean {
        val d = p.decision
        // With cube decisions off, only checker decisions can qualify.
        if (!r.cube && d.reviewKind != DecisionKind.CHECKER) return false
        when (r.side) {
            GameQuizSide.MINE -> if (d.player != 0) return false
            GameQuizSide.THEIRS -> if (d.player != 1) return false
            GameQuizSide.BOTH -> {}
        }
        // Stops are OR-ed together, so an empty stop set qualifies nothing.
        return r.stops.any { stop ->
            when (stop) {
                // A single-play position reaches here with a null gap, so it never counts as
                // close. The threshold is inclusive.
                GameQuizStop.CLOSE -> p.gap != null && p.gap <= r.closeLevel.value(r.closeCustom)
                // The threshold is strict: a scaled error of exactly 0.020 at the Error level does
                // not count as wrong.
                GameQuizStop.WRONG -> p.error > r.wrongLevel.value(r.wrongCustom)
                GameQuizStop.ANY -> true
            }
        }
    }

    fun matching(all: List<GameQuizPick>, r: GameQuizRules): List<GameQuizPick> = all.filter { matches(it, r) }

    /** The session's positions: all qualifying picks, ranked by the priority, cut to the
     *  limit, then ordered for the run. Shuffling uses [random]. */
    fun pick(all: List<GameQuizPick>, r: GameQuizRules, random: Random = Random): List<GameQuizPick> {
        val m = matching(all, r)
        val ranked = when (r.priority) {
            // Equal errors go to the smaller gap first, and null gaps sort last.
            GameQuizPriority.BIGGEST -> m.sortedWith(compareByDescending<GameQuizPick> { it.error }.thenBy { it.gap ?: Float.MAX_VALUE })
            GameQuizPriority.FIRST -> m                     // the pool is in game/move order
            GameQuizPriority.LAST -> m.reversed()
            GameQuizPriority.RANDOM -> m.shuffled(random)
        }
        // A limit of zero or below keeps every ranked pick.
        val cut = if (r.limit > 0) ranked.take(r.limit) else ranked
        return when (r.order) {
            // Ranking picks which positions survive; this step re-sorts them, so the biggest
            // errors can still run in match order.
            GameQuizOrder.GAME -> cut.sortedWith(compareBy<GameQuizPick> { it.game }.thenBy { it.index })
            GameQuizOrder.RANDOM -> cut.shuffled(random)
        }
    }
}
