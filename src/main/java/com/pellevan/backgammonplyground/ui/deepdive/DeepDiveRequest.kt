/*
 * Builds requests to open a deep dive on a study position and picks the decision tracked first. of
 * derives one tracked decision from the position, an optional move or cube hint and the analysis;
 * preset puts the user's played and last answers ahead of that pick.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition

/**
 * Request to open a deep dive on a position, built by [of] or [preset].
 * [id] defaults to a fresh value per instance, so equal requests made at different times differ.
 */
data class DeepDiveRequest(
    val base: StudyPosition,
    /** The decision tracked first. */
    val tracked: DeepDive.Tracked,
    val candidates: List<Move> = emptyList(),
    val engine: EngineKind? = null,
    val checker: Depth? = null,
    val cube: Depth? = null,
    /** Further decisions tracked after [tracked]. */
    val preset: List<DeepDive.Tracked> = emptyList(),
    val analysis: PositionAnalysis? = null,
    val restore: DiveSave? = null,
    val id: Long = System.nanoTime(),
) {
    companion object {
        /**
         * Returns null only for a checker position with no non-empty move given or first in the
         * analysis; cube positions always yield a request.
         */
        fun of(
            p: StudyPosition,
            a: PositionAnalysis?,
            move: Move? = null,
            cube: DecisionKind? = null,
        ): DeepDiveRequest? {
            val moves = a?.checker?.candidates?.map { it.move } ?: emptyList()
            val e = a?.cube
            val tr = when {
                p.isChecker && move != null && !move.isEmpty() ->
                    DeepDive.Tracked.Play(move)
                // Falls back to the first analysed candidate; an empty list or empty first move
                // returns null from the whole call.
                p.isChecker ->
                    DeepDive.Tracked.Play(moves.firstOrNull()?.takeIf { it.isEmpty() == false }
                        ?: return null)
                else -> {
                    val c = cube
                    when {
                        // An explicit cube hint is tracked as given, except BEAVER, which becomes
                        // TAKE.
                        c != null ->
                            DeepDive.Tracked.Cube(
                                if (c == DecisionKind.BEAVER) DecisionKind.TAKE
                                else c,
                            )
                        // Ties go to TAKE: doubleTake 0.5 against doublePass 0.5 picks TAKE, and
                        // only a strictly larger doubleTake picks PASS.
                        e != null && p.doubled ->
                            DeepDive.Tracked.Cube(
                                if (e.doubleTake <= e.doublePass) DecisionKind.TAKE
                                else DecisionKind.PASS,
                            )
                        e != null ->
                            DeepDive.Tracked.Cube(
                                if (e.shouldDouble) DecisionKind.DOUBLE
                                else DecisionKind.NO_DOUBLE,
                            )
                        // Without analysis, doubled positions default to TAKE and all others to
                        // NO_DOUBLE.
                        p.doubled -> DeepDive.Tracked.Cube(DecisionKind.TAKE)
                        else -> DeepDive.Tracked.Cube(DecisionKind.NO_DOUBLE)
                    }
                }
            }
            // Only analysis candidates are stored, so a passed move is tracked without joining the
            // candidates.
            return DeepDiveRequest(p, tr, moves, analysis = a)
        }

        /**
         * A present move decides alone, so an empty move yields null without looking at the cube;
         * otherwise BEAVER maps to TAKE, and cube values outside the four listed yield null.
         */
        private fun tracked(a: MyAnswer?): DeepDive.Tracked? = when {
            a == null -> null
            a.move != null -> a.move?.takeIf { !it.isEmpty() }?.let { DeepDive.Tracked.Play(it) }
            a.cube == DecisionKind.BEAVER -> DeepDive.Tracked.Cube(DecisionKind.TAKE)
            a.cube in setOf(
                DecisionKind.DOUBLE,
                DecisionKind.NO_DOUBLE,
                DecisionKind.TAKE,
                DecisionKind.PASS,
            ) -> DeepDive.Tracked.Cube(a.cube!!)
            else -> null
        }

        /**
         * Tracks the played answer, then the last answer, then the best pick; the first present one
         * becomes [tracked], the rest [preset].
         */
        fun preset(
            p: StudyPosition, a: PositionAnalysis?, played: MyAnswer?, last: MyAnswer?,
        ): DeepDiveRequest? {
            val best = of(p, a)?.tracked
            // Order is played, last, then best; nulls drop out but equal entries stay, so one
            // decision can repeat.
            val lead = listOfNotNull(tracked(played), tracked(last), best)
            // Null only when no answer maps and of also returns null.
            val anchor = lead.firstOrNull() ?: return null
            val cand = a?.checker?.candidates?.map { it.move } ?: emptyList()
            return DeepDiveRequest(p, anchor, cand, preset = lead.drop(1), analysis = a)
        }

        /**
         * Reopens the deep dive kept with set [setId] ([DiveSave]); null when the set keeps none
         * or it can't be read.
         */
        fun saved(setId: Long): DeepDiveRequest? {
            if (!DiveSave.exists(setId)) return null
            val save = DiveSave.read(setId) ?: return null
            val first = save.tracked.firstNotNullOfOrNull { it?.tracked() } ?: return null
            return DeepDiveRequest(save.base(), first, restore = save)
        }
    }
}
