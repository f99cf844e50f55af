/*
 * Draws small checker glyphs by passing every argument on to the board's checker routine.
 * checkerIcon is a DrawScope extension, so it can only be called inside a draw block.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.pellevan.backgammonplyground.data.CheckerStyle

object BoardDrawing {
    /** Small checker glyph drawn at [center] with radius [r]. */
    fun DrawScope.checkerIcon(
        center: Offset,
        r: Float,
        fill: Color,
        rim: Color,
        style: CheckerStyle = CheckerStyle.RIMMED,
    ) {
        // The style is passed through, so the icon follows the same style choice as full checkers.
        checker(center, r, fill, rim, style)
    }
}
