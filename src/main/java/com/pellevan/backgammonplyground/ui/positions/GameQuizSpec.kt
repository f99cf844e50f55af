/*
 * Holds the start conditions for a game quiz and turns them into one text line and back. encode
 * URI-encodes each field and joins them with semicolons. decode splits, URI-decodes each piece and
 * reads it by position, so its indices must match the order of encode's list.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.decodeUri
import com.pellevan.backgammonplyground.encodeUri
import com.pellevan.backgammonplyground.core.GameQuizLevel
import com.pellevan.backgammonplyground.core.GameQuizOrder
import com.pellevan.backgammonplyground.core.GameQuizPriority
import com.pellevan.backgammonplyground.core.GameQuizRules
import com.pellevan.backgammonplyground.core.GameQuizSide
import com.pellevan.backgammonplyground.core.GameQuizStop

/**
 * Start conditions for a game quiz, encodable to and from a string (matchId;stops;rules…).
 */
data class GameQuizSpec(
    val matchId: Long,
    val rules: GameQuizRules = GameQuizRules(),
    val theirView: TheirView = TheirView.COLOUR,
    val friend: Boolean = false,
) {
    /** Semicolon-joined; the field order below is the wire format. */
    fun encode(): String = listOf(
        matchId,
        rules.stops.joinToString(",") { it.name },
        rules.closeLevel.name, rules.closeCustom,
        rules.wrongLevel.name, rules.wrongCustom,
        rules.side.name, if (rules.cube) 1 else 0,
        rules.limit, rules.priority.name, rules.order.name,
        theirView.name, if (friend) 1 else 0,
    ).joinToString(";") { encodeUri(it.toString()) }

    companion object {
        /**
         * Decoding is lenient: a missing or unparseable field takes its default. For example, "42"
         * gives matchId 42, cube true (because null is not "0"), friend false and every other
         * rules field from GameQuizRules().
         */
        fun decode(text: String): GameQuizSpec {
            // Pieces are split first and decoded afterwards, so the split sees only the encoded
            // text.
            val p = text.split(';').map { decodeUri(it) }
            val d = GameQuizRules()
            // Matches an enum by exact name, and an unknown name or a missing index gives the
            // fallback.
            fun <T : Enum<T>> pick(i: Int, all: List<T>, or: T) = all.firstOrNull { it.name == p.getOrNull(i) } ?: or
            // An empty stops field splits to [""], which maps to an empty set rather than the
            // default stops.
            return GameQuizSpec(
                matchId = p.getOrNull(0)?.toLongOrNull() ?: 0L,
                rules = GameQuizRules(
                    stops = p.getOrNull(1)?.split(',')
                        ?.mapNotNull { n -> GameQuizStop.entries.firstOrNull { it.name == n } }?.toSet() ?: d.stops,
                    closeLevel = pick(2, GameQuizLevel.entries, d.closeLevel),
                    closeCustom = p.getOrNull(3)?.toFloatOrNull() ?: d.closeCustom,
                    wrongLevel = pick(4, GameQuizLevel.entries, d.wrongLevel),
                    wrongCustom = p.getOrNull(5)?.toFloatOrNull() ?: d.wrongCustom,
                    side = pick(6, GameQuizSide.entries, d.side),
                    cube = p.getOrNull(7) != "0",
                    limit = p.getOrNull(8)?.toIntOrNull() ?: d.limit,
                    priority = pick(9, GameQuizPriority.entries, d.priority),
                    order = pick(10, GameQuizOrder.entries, d.order),
                ),
                theirView = pick(11, TheirView.entries, TheirView.COLOUR),
                friend = p.getOrNull(12) == "1",
            )
        }
    }
}
