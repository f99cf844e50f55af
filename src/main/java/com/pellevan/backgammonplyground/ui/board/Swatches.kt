/*
 * Holds a fixed list of named ARGB colors and maps a color value back to a name. nameOf looks for
 * an exact match. nearestName uses that match when there is one, and otherwise picks the entry
 * with the smallest weighted RGB distance. On ties, minBy keeps the earliest entry in the list.
 */
package com.pellevan.backgammonplyground.ui.board

/** Named color palette. */
object Swatches {

    /** Values are ARGB packed as [Long]. */
    val all: List<Pair<String, Long>> = listOf(
        "White" to 0xFFF5F2EA,
        "Ivory" to 0xFFEDE3CF,
        "Cream" to 0xFFF2EBD3,
        "Sand" to 0xFFD9C3A0,
        "Tan" to 0xFFB08A5E,
        "Caramel" to 0xFFC27C3A,
        "Walnut" to 0xFF6E4A2F,
        "Dark brown" to 0xFF3B2416,
        "Yellow" to 0xFFF2C14E,
        "Gold" to 0xFFD4A017,
        "Orange" to 0xFFF08A24,
        "Terracotta" to 0xFF9C4F35,
        "Rust" to 0xFFB5532F,
        "Red" to 0xFFC8372D,
        "Burgundy" to 0xFF7B1E2B,
        "Pink" to 0xFFE58FB0,
        "Lime" to 0xFFA4C639,
        "Olive" to 0xFF7D8450,
        "Green" to 0xFF285C43,
        "Forest" to 0xFF1E3B2A,
        "Teal" to 0xFF168F86,
        "Turquoise" to 0xFF19D3C5,
        "Sky" to 0xFF6FA8DC,
        "Blue" to 0xFF2D7DFF,
        "Navy" to 0xFF27406B,
        "Midnight" to 0xFF14213D,
        "Purple" to 0xFF7E57C2,
        "Lavender" to 0xFFB9A6E0,
        "Light grey" to 0xFFC9CCD0,
        "Grey" to 0xFF8E9297,
        "Slate" to 0xFF3A3D41,
        "Charcoal" to 0xFF34302C,
        "Black" to 0xFF1E1F21,
    )

    /** Exact-match name for [v], or null. */
    fun nameOf(v: Long): String? = all.firstOrNull { it.second == v }?.first

    /** The swatch name nearest [v] by weighted RGB distance. */
    fun nearestName(v: Long): String =
        nameOf(v) ?: all.minBy { distance(v, it.second) }.first

    // Weighted squared RGB distance.
    private fun distance(a: Long, b: Long): Long {
        // For example, White against Ivory gives 3·27² + 4·15² + 2·8² = 2187 + 900 + 128 = 3215.
        var d = 0L
        // Index 0 reads the lowest byte, which is blue in ARGB.
        val w = longArrayOf(3, 4, 2) // B, G, R weights
        // Only the three low bytes are compared, so alpha is ignored.
        for (i in 0..2) {
            // The result is masked to 0..255, so diff stays within -255..255 and the sum cannot
            // overflow a Long.
            val chA = (a ushr (8 * i)) and 0xFF
            val chB = (b ushr (8 * i)) and 0xFF
            val diff = chA - chB
            d += w[i] * diff * diff
        }
        return d
    }
}
