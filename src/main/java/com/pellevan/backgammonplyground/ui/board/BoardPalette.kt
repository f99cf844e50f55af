/*
 * Holds one board theme's colors and flattens them into BoardColors for drawing from a chosen
 * side's point of view. colors decides which checker set fills the human slots and fills any null rim
 * or pip tint through the companion's luminance-based helpers. It also turns a null tray into a
 * darkened frame. The palette is immutable, and each call builds a new BoardColors.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.pellevan.backgammonplyground.data.CheckerSide
import com.pellevan.backgammonplyground.data.CheckerStyle

data class BoardPalette(
    val frame: Color,
    val surface: Color,
    val pointLight: Color,
    val pointDark: Color,
    /** Checker colors of [CheckerSide.FIRST] / [CheckerSide.SECOND]. */
    val first: Color,
    val second: Color,
    val firstName: String,
    val secondName: String,
    val numbers: Color,
    val highlight: Color,
    val lastMove: Color,
    /** Optional tints for the checkers' rims and pip labels; null derives them
     * from the checker color. */
    val firstRim: Color? = null,
    val secondRim: Color? = null,
    val firstPip: Color? = null,
    val secondPip: Color? = null,
    /** Bar tray color; null darkens [frame] by 30%. */
    val tray: Color? = null,
) {
    /**
     * Spreads the palette into [BoardColors] for [side]: for [CheckerSide.FIRST]
     * the first checker set becomes the human colors, otherwise the two sets swap.
     */
    fun colors(side: CheckerSide, style: CheckerStyle): BoardColors {
        val mine = side == CheckerSide.FIRST
        // Packs one checker set as (fill, rim, pip). An explicit tint wins, and only a null falls
        // back to rimFor or pipFor.
        fun set(color: Color, rim: Color?, pip: Color?) =
            Triple(
                color,
                rim ?: rimFor(color),
                pip ?: pipFor(color),
            )
        // Example: for side SECOND, me holds second, secondRim and secondPip. So the viewing
        // side's checkers always land in the human slots.
        val (me, other) = if (mine) {
            set(first, firstRim, firstPip) to set(second, secondRim, secondPip)
        } else {
            set(second, secondRim, secondPip) to set(first, firstRim, firstPip)
        }
        // numbers is passed on as label, while firstName and secondName are not carried into
        // BoardColors.
        return BoardColors(
            frame = frame,
            surface = surface,
            pointLight = pointLight,
            pointDark = pointDark,
            human = me.first,
            humanRim = me.second,
            cpu = other.first,
            cpuRim = other.second,
            humanPip = me.third,
            cpuPip = other.third,
            highlight = highlight,
            lastMove = lastMove,
            label = numbers,
            tray = tray ?: frame.let { androidx.compose.ui.graphics.lerp(it, Color.Black, 0.3f) },
            checkerStyle = style,
        )
    }

    companion object {
        // Rim: very dark checkers get a rim lightened 32% toward white,
        // all others one darkened 40% toward black.
        fun rimFor(c: Color): Color =
            if (c.luminance() < 0.06f) {
                // Example: pure black has luminance 0, which is below 0.06, so it gets a gray rim
                // that stays visible against the black fill.
                androidx.compose.ui.graphics.lerp(c, Color.White, 0.32f)
            } else {
                androidx.compose.ui.graphics.lerp(c, Color.Black, 0.40f)
            }

        // Pip label contrasting with the checker fill: dark on light checkers,
        // light on dark ones.
        fun pipFor(c: Color): Color =
            if (c.luminance() > 0.40f) Color(0xFF2B1D05) else Color(0xFFFFF4E8)
    }
}
