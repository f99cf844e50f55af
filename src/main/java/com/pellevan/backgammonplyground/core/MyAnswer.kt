/*
 * Holds the player's answer to a decision, either a checker move or a cube action, and derives it
 * from a DecisionRecord. Each part prefers the record's first try over the record's own fields.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

/**
 * The player's side of a decision: the checker [move] played, or the [cube] decision taken.
 */
@Serializable
data class MyAnswer(
    val move: Move? = null,
    val cube: DecisionKind? = null,
    val expect: DecisionKind? = null,
) {
    companion object {
        /**
         * The played answer for a decision record, or null if none can be derived.
         * The recorded first try's kind and move are preferred; each falls back to the
         * record's own [DecisionRecord.kind] and [DecisionRecord.move] when missing.
         */
        fun played(d: DecisionRecord): MyAnswer? {
            val kind = d.firstTry?.kind ?: d.kind
            return when (kind) {
                // A checker answer needs a move from the first try or the record, otherwise null.
                // A cube kind always yields an answer, even with no move. Any other kind gives
                // null.
                DecisionKind.CHECKER -> (d.firstTry?.move ?: d.move)?.let { MyAnswer(move = it) }
                DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE, DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER ->
                    MyAnswer(cube = kind)

                else -> null
            }
        }
    }
}
