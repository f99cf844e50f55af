/*
 * Holds a quiz's draw settings, turns them into one stored text and back, and filters a saved list
 * into the deck. Decoding accepts missing or malformed parts by falling back to each field's
 * default. The Quick quiz reads its remembered text from settings through this decoder.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.decodeUri
import com.pellevan.backgammonplyground.encodeUri

/**
 * What a quiz draws from and in what order: folders, the tag filter,
 * how many to take, the order of play and the friend-match toggle. It is stored
 * as one ";"-separated text whose parts are URI-encoded.
 */
data class QuizSpec(
    val folders: List<Long> = emptyList(),
    val filter: Set<String> = emptySet(),
    val limit: Int = 0,
    val order: QuizOrder = QuizOrder.RANDOM,
    val friend: Boolean = false,
) {
    /**
     * Parts are encoded before the ";" join, so decode must split on ";" first and decode each
     * part afterwards. For example, folders 3 and 7 with limit 10 give the parts "3,7", the tags,
     * "10", the order code and the friend flag that decode reads as part 4.
     */
    fun encode(): String = listOf(
        folders.joinToString(","),
        filter.joinToString("\n"),
        limit.toString(),
        order.code,
        if (friend) "1" else "0",
    ).joinToString(";") { encodeUri(it) }

    /** The deck a run of this set draws from — the filter applied to everything. */
    fun pick(all: List<SavedPosition>, s: Settings): List<SavedPosition> =
        all.filter { passesFilter(it, filter, s) }

    companion object {
        fun decode(text: String): QuizSpec {
            // When trailing parts are absent, getOrNull returns null and that field keeps its
            // default.
            val p = text.split(';').map { decodeUri(it) }
            // Non-numeric folder ids are dropped, blank tags are skipped, and an unknown order
            // code becomes RANDOM.
            return QuizSpec(
                folders = p.getOrNull(0).orEmpty().split(',').mapNotNull { it.toLongOrNull() },
                filter = p.getOrNull(1).orEmpty().split('\n').filter { it.isNotBlank() }.toSet(),
                limit = p.getOrNull(2)?.toIntOrNull() ?: 0,
                order = QuizOrder.entries.firstOrNull { it.code == p.getOrNull(3) } ?: QuizOrder.RANDOM,
                friend = p.getOrNull(4) == "1",
            )
        }

        /** What the Quick quiz replays when nothing was remembered: no folder or tag
         *  restriction, ten positions. */
        val QUICK_DEFAULT = QuizSpec(limit = 10)

        /** The remembered "Quick quiz" set, or [QUICK_DEFAULT] when none is stored. */
        fun quick(s: Settings): QuizSpec =
            s.quickQuiz.takeIf { it.isNotBlank() }?.let(::decode) ?: QUICK_DEFAULT
    }
}
