/*
 * Maps backgammon cube decisions and best cube actions onto a six-colour set: four play slots, a
 * too-good slot and a double slot. Sets come from three fixed presets or from a user string,
 * chosen through of(palette, custom). Custom text is read by parse, which fills any missing or bad
 * entry from STANDARD. encode writes a colour list back in the same comma-separated form.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.data.DivePalette

/**
 * The deep-dive colour set: four play colours, the "too good" colour, and the doubling-cube
 * double colour.
 */
data class DiveColours(
    /** The four play colours. */
    val plays: List<Color>,
    /** Colour for the "too good" cube outcome. */
    val tooGood: Color,
    /** Colour for the double action. */
    val double: Color = DoubleYellow,
) {
    /** The four play colours followed by [tooGood] and [double]. */
    val all: List<Color> get() = plays + tooGood + double

    /** The colour for a cube decision [kind]; kinds not listed fall back to [plays]`[3]`. */
    fun cube(kind: DecisionKind): Color = when (kind) {
        // Decisions pair with play slots by index, so a plays list shorter than four would throw
        // here; TAKE and BEAVER share slot 1.
        DecisionKind.NO_DOUBLE -> plays[0]
        DecisionKind.TAKE, DecisionKind.BEAVER -> plays[1]
        DecisionKind.PASS -> plays[2]
        DecisionKind.DOUBLE -> double
        else -> plays[3]
    }

    /** The colour for a best cube action [b]. */
    fun cubeBest(b: DeepDive.CubeBest): Color = when (b) {
        DeepDive.CubeBest.NO_DOUBLE -> plays[0]
        DeepDive.CubeBest.DOUBLE_TAKE, DeepDive.CubeBest.TAKE -> plays[1]
        DeepDive.CubeBest.DOUBLE_PASS, DeepDive.CubeBest.PASS -> plays[2]
        // Only this branch uses tooGood; the when has no else, so every new CubeBest value must be
        // given a colour here.
        DeepDive.CubeBest.TOO_GOOD -> tooGood
        DeepDive.CubeBest.DOUBLE_BEAVER, DeepDive.CubeBest.BEAVER -> plays[3]
        DeepDive.CubeBest.DOUBLE -> double
    }

    companion object {
        /** The fixed presets. */
        val STANDARD = of(0xFF1E88E5, 0xFFF4511E, 0xFF8E24AA, 0xFF00897B, 0xFF43A047, 0xFFFFBE26)

        val RED_GREEN = of(0xFF0072B2, 0xFFE69F00, 0xFFCC79A7, 0xFF56B4E9, 0xFF009E73, 0xFFF0E442)

        val BLUE_YELLOW = of(0xFFCC3311, 0xFF009988, 0xFF33BBEE, 0xFF882255, 0xFFEE7733, 0xFFCCBB44)

        /** Builds a set from six ARGB values in `0xAARRGGBB` form. */
        private fun of(p1: Long, p2: Long, p3: Long, p4: Long, tooGood: Long, double: Long): DiveColours =
            DiveColours(listOf(p1, p2, p3, p4).map { Color(it) }, Color(tooGood), Color(double))

        /** The colour set a [palette] choice stands for, parsing [custom] for the custom palette. */
        fun of(palette: DivePalette, custom: String): DiveColours = when (palette) {
            DivePalette.STANDARD -> STANDARD
            DivePalette.RED_GREEN -> RED_GREEN
            DivePalette.BLUE_YELLOW -> BLUE_YELLOW
            DivePalette.CUSTOM -> parse(custom)
        }

        /**
         * Decodes six comma-separated hex colours (`p1..p4, Too Good, 2x`); alpha is forced to
         * opaque. A missing or malformed colour falls back to its [STANDARD] slot.
         */
        fun parse(text: String): DiveColours {
            // Each part is trimmed and read as hex; the or sets the top byte, so an encoded
            // AARRGGBB value always comes back opaque, whatever its alpha.
            val decoded = text.split(",").map { part ->
                part.trim().toLongOrNull(16)?.let { Color((0xFF000000 or it).toInt()) }
            }
            val fallback = STANDARD.all
            // Slots past the decoded list, or null ones, take the STANDARD colour; for example
            // "FF0000,zz" keeps slot 0, then slots 1 to 5 are STANDARD. Parts beyond six are
            // ignored.
            val colours = List(6) { decoded.getOrNull(it) ?: fallback[it] }
            return DiveColours(colours.take(4), colours[4], colours[5])
        }

        /** Encodes colours as comma-separated `AARRGGBB` hex, the form [parse] reads. */
        fun encode(colours: List<Color>): String =
            colours.joinToString(",") { "%08X".format(it.toArgb()) }
    }
}
