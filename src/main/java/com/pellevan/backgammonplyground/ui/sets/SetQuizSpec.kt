/*
 * Holds a set's quiz options and round-trips them through a semicolon-joined string, with booleans
 * written as 1 or 0.
 */
package com.pellevan.backgammonplyground.ui.sets

/** Quiz settings for a position set. */
data class SetQuizSpec(
    val setId: Long,
    val shuffle: Boolean = false,
    val friend: Boolean = false,
    val count: Int = 0,
    val start: Int = 0,
) {
    /** Compact semicolon-separated encoding, read back by [decode]. */
    fun encode(): String =
        listOf(setId, if (shuffle) 1 else 0, if (friend) 1 else 0, count, start)
            .joinToString(";")

    companion object {
        fun decode(text: String): SetQuizSpec {
            val p = text.split(';')
            // Missing or unparsable fields fall back to defaults, so "12;1" gives setId 12,
            // shuffle on, and everything else at its default.
            return SetQuizSpec(
                setId = p.getOrNull(0)?.toLongOrNull() ?: 0L,
                shuffle = p.getOrNull(1) == "1",
                friend = p.getOrNull(2) == "1",
                count = p.getOrNull(3)?.toIntOrNull() ?: 0,
                start = p.getOrNull(4)?.toIntOrNull() ?: 0,
            )
        }
    }
}
