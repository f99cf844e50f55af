/*
 * Maps each theme choice to a fixed BoardPalette and converts between palettes and user-editable
 * CustomBoard records. palette(Settings) is the entry point: it picks a built-in palette by enum,
 * or for CUSTOM looks up the selected slot and builds a palette from its stored ARGB longs via
 * argb and Swatches.nearestName. toCustom goes the other way with argbLong, so a built-in palette
 * can seed a new custom board. It keeps only the frame, surface, point, checker, numbers and
 * highlight colors, so the checker names are rebuilt from the nearest swatch when the board is
 * read back. All palettes are immutable values held by this object.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color
import com.pellevan.backgammonplyground.data.BoardTheme
import com.pellevan.backgammonplyground.data.CustomBoard
import com.pellevan.backgammonplyground.data.Settings

/*
 * Built-in and custom board themes.
 */

object BoardThemes {

    // Gray: default theme, also the fallback for custom boards
    val matts = BoardPalette(
        Color(0xFF3A3D41), Color(0xFF8E9297), Color(0xFFF1F0EC), Color(0xFF1E1F21),
        Color(0xFFF2C14E), Color(0xFFC8372D), "Yellow", "Red",
        Color(0xFFD8DADD), Color(0xFF19D3C5), Color(0xFF3D7BFF),
        Color(0xFFA9781A), Color(0xFF7A1C16), Color(0xFF2B1D05), Color(0xFFFFF4E8), Color(0xFF2A2C2F),
    )

    // Classic: wood frame, green surface, parchment and red points
    val classic = BoardPalette(
        Color(0xFF4A2F1B), Color(0xFF285C43), Color(0xFFE6D3AA), Color(0xFFA9412C),
        Color(0xFFF5F0E6), Color(0xFF2A2A2A), "White", "Black",
        Color(0xFFE9E1CF), Color(0xFFFFC94A), Color(0xFF7FD3FF),
        Color(0xFF8A7F6C), Color(0xFF6B6B6B), Color(0xFF1E1E1E), Color(0xFFF2F2F2), Color(0xFF3A2414),
    )

    // Claude: terracotta frame on sand
    val claudes = BoardPalette(
        Color(0xFF9C4F35), Color(0xFFD9C3A0), Color(0xFFF7F0E3), Color(0xFFB5532F),
        Color(0xFFFBF7EE), Color(0xFF34302C), "Ivory", "Charcoal",
        Color(0xFFF8E9DC), Color(0xFF168F86), Color(0xFF2F6FE0),
        Color(0xFF9A8C74), Color(0xFF7A726A), null, null, Color(0xFF6E3423),
    )

    /**
     * Positional order, matching palette(CustomBoard), is frame, surface, light point, dark point,
     * first and second checker, their two names, numbers, highlight, then further slots. Here some
     * later slots are null or left off, which relies on BoardPalette accepting that.
     */
    val contrast = BoardPalette(
        Color(0xFF000000), Color(0xFF2B2B2B), Color(0xFFFFFFFF), Color(0xFF6A6A6A),
        Color(0xFFFFD400), Color(0xFF2D7DFF), "Yellow", "Blue",
        Color(0xFFFFFFFF), Color(0xFFFF3FA4), Color(0xFFB388FF),
        Color(0xFF8C7400), Color(0xFF0F3F99), null, Color(0xFFFFFFFF),
    )

    /**
     * Only the first twelve slots are given, so every later slot takes whatever BoardPalette
     * supplies when it is omitted.
     */
    val walnut = BoardPalette(
        Color(0xFF3B2416), Color(0xFF6E4A2F), Color(0xFFEDE3CF), Color(0xFF24160D),
        Color(0xFFF7F1E3), Color(0xFF8E2A1E), "Ivory", "Mahogany",
        Color(0xFFE8D9C0), Color(0xFFFFC94A), Color(0xFF7FD3FF),
        Color(0xFF9C8F78),
    )

    val navy = BoardPalette(
        Color(0xFF14213D), Color(0xFF27406B), Color(0xFFE9EDF2), Color(0xFF7C9CC4),
        Color(0xFFFFFFFF), Color(0xFFF08A24), "White", "Orange",
        Color(0xFFD6DEEA), Color(0xFFFFE066), Color(0xFF7FFFD4),
        Color(0xFF8C97A8),
    )

    val leather = BoardPalette(
        Color(0xFF161616), Color(0xFFB08A5E), Color(0xFFB3242A), Color(0xFF1C1917),
        Color(0xFFF5F2EA), Color(0xFF242120), "White", "Black",
        Color(0xFFD9CBB5), Color(0xFF19D3C5), Color(0xFF3D7BFF),
        Color(0xFF8E8676), Color(0xFF8A7F74),
    )

    val olive = BoardPalette(
        Color(0xFF3E3A2B), Color(0xFF7D8450), Color(0xFFF2EBD3), Color(0xFF4A3B2A),
        Color(0xFFFBF8F0), Color(0xFF7B1E2B), "White", "Burgundy",
        Color(0xFFE5E0CC), Color(0xFFFFC94A), Color(0xFF7FD3FF),
        Color(0xFF948C78),
    )

    /**
     * The when is exhaustive over BoardTheme, so a new enum constant fails to compile until it is
     * mapped. CUSTOM maps to matts here because this overload has no slot to look up;
     * palette(Settings) handles real custom boards.
     */
    fun palette(t: BoardTheme): BoardPalette = when (t) {
        BoardTheme.GRAY, BoardTheme.CUSTOM -> matts
        BoardTheme.CLASSIC -> classic
        BoardTheme.CLAUDE -> claudes
        BoardTheme.WALNUT -> walnut
        BoardTheme.NAVY -> navy
        BoardTheme.LEATHER -> leather
        BoardTheme.OLIVE -> olive
        BoardTheme.CONTRAST -> contrast
    }

    // --- user-made boards ----

    /** Builds a palette from a custom board; checker names come from the nearest swatch. */
    fun palette(b: CustomBoard): BoardPalette = BoardPalette(
        argb(b.frame), argb(b.surface), argb(b.pointLight), argb(b.pointDark),
        argb(b.mine), argb(b.theirs),
        Swatches.nearestName(b.mine), Swatches.nearestName(b.theirs),
        argb(b.numbers), argb(b.highlight), Color(0xFF6EC1FF),
    )

    /** The active palette; a missing custom slot falls back to [matts]. */
    fun palette(s: Settings): BoardPalette =
        if (s.boardTheme == BoardTheme.CUSTOM) {
            // getOrNull returns null for an empty list or an out-of-range slot, including a
            // negative one, so a stale customSlot yields matts instead of throwing.
            s.customBoards.getOrNull(s.customSlot)?.let { palette(it) } ?: matts
        } else {
            palette(s.boardTheme)
        }

    /** Converts a palette into an editable custom board named [name]. */
    fun toCustom(p: BoardPalette, name: String): CustomBoard =
        CustomBoard(
            name = name,
            frame = p.frame.argbLong(), surface = p.surface.argbLong(),
            pointLight = p.pointLight.argbLong(), pointDark = p.pointDark.argbLong(),
            mine = p.first.argbLong(), theirs = p.second.argbLong(),
            numbers = p.numbers.argbLong(), highlight = p.highlight.argbLong(),
        )

}
