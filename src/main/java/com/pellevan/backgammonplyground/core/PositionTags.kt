/*
 * Encodes a numeric id as a short tag in a fixed mixed radix of digits and letters.
 */
package com.pellevan.backgammonplyground.core

/** Short readable tags derived from numeric ids. */
object PositionTags {
    /** Letters used in tags; "O" is left out so it can't be mistaken for a zero. */
    private const val LETTERS = "ABCDEFGHIJKLMNPQRSTUVWXYZ"

    fun of(id: Long): String {
        // ids start at 1, so the first one maps to offset 0
        var n = (id - 1).coerceAtLeast(0L)
        val out = StringBuilder()
        var i = 0
        // Built from the least significant symbol: at least five symbols, more while
        // n remains. Symbols 3-4, 7-8, ... (from the right) are letters, the rest digits.
        while (i < 5 || n > 0L) {
            // For example, id 1 gives "AA000" and id 1001 gives "AB000": 1000 fills three digits,
            // leaving 1 for the first letter. Ids of 1 or below all give "AA000".
            val letter = i >= 3 && ((i - 3) / 2) % 2 == 0
            val radix = if (letter) LETTERS.length else 10
            val d = (n % radix).toInt()
            out.append(if (letter) LETTERS[d] else '0' + d)
            n /= radix
            i++
        }
        return out.reverse().toString()
    }
}
