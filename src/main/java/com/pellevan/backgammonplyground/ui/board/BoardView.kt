/*
 * Draws board overlays into a Compose DrawScope: a vertical sign plate on the bar, and a player's
 * pair of dice. drawDice gets die positions from BoardGeometry.diceRects. It picks colours from
 * the owner and the greyed, blank, dim and error states, then hands each face to drawPips.
 * boardColorsFor resolves the palette from Settings.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pellevan.backgammonplyground.data.Settings

/**
 * Measures the text first so the plate length h is the text width plus 0.9w. It then draws
 * everything horizontally and rotates it -90° about the bar centre, so the plate stands upright.
 */
private fun DrawScope.drawBarSign(g: BoardGeometry, measurer: TextMeasurer, text: String) {
    val w = g.cubeSize * 0.72f
    val tl = measurer.measure(
        text,
        TextStyle(
            color = Color(0xFF222222),
            fontSize = (w / density * 0.5f).coerceAtLeast(14f).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (w / density * 0.08f).sp,
        ),
    )
    val h = tl.size.width + w * 0.9f
    val cx = g.barCenterX
    val cy = size.height / 2f
    rotate(-90f, pivot = Offset(cx, cy)) {
        drawRoundRect(
            Color(0xFFF7F3EA),
            topLeft = Offset(cx - h / 2, cy - w / 2),
            size = Size(h, w),
            cornerRadius = CornerRadius(w * 0.25f),
        )
        drawRoundRect(
            Color(0xFF555555),
            topLeft = Offset(cx - h / 2, cy - w / 2),
            size = Size(h, w),
            cornerRadius = CornerRadius(w * 0.25f),
            style = Stroke(2f),
        )
        // Centres the text on the plate using its measured size.
        drawText(tl, topLeft = Offset(cx - tl.size.width / 2f, cy - tl.size.height / 2f))
    }
}

private fun DrawScope.drawDice(g: BoardGeometry, c: BoardColors, d: DiceView) {
    val rects = g.diceRects(d.owner)
    val corner = CornerRadius(g.dieSize * 0.18f)
    val base = when {
        d.greyed -> Color(0xFFB9BCC0)
        d.owner == 0 -> c.human
        else -> c.cpu
    }
    val pip = when {
        d.greyed -> Color(0xFF55585C)
        d.owner == 0 -> c.humanPip
        else -> c.cpuPip
    }
    // An empty values list also counts as blank, since all() is true on no elements.
    val blank = d.values.all { it == 0 }
    val alphaBase = when {
        d.greyed -> 0.6f
        blank -> 0.5f
        else -> 1f
    }
    // Only the first two values are drawn, and rects must hold an entry for each index used.
    d.values.take(2).forEachIndexed { i, v ->
        val r = rects[i]
        // A missing dim entry counts as 0, meaning not dimmed.
        val dim = d.dim.getOrElse(i) { 0f }
        // Fully dimmed dice multiply alpha by 0.35. For example, greyed and dim 1 gives 0.6 × 0.35
        // = 0.21.
        val a = alphaBase * if (dim >= 1f) 0.35f else 1f
        drawRoundRect(base.copy(alpha = a), r.topLeft, r.size, corner)
        drawPips(r, v, pip.copy(alpha = a))
        if (blank) {
            // Blank dice get a thin outline.
            drawRoundRect(pip.copy(alpha = 0.5f), r.topLeft, r.size, corner, style = Stroke(g.dieSize * 0.04f))
        }
        // Dim values from 0.25 to 0.75 inclusive shade the right half. A dim of 1 or more is
        // handled by alpha instead.
        if (dim in 0.25f..0.75f) {
            // Partly dimmed: shade the right half of the die.
            clipRect(r.left + r.width / 2, r.top, r.right, r.bottom) {
                drawRoundRect(c.surface.copy(alpha = 0.65f), r.topLeft, r.size, corner)
            }
        }
        if (d.error) {
            // Red ring around each die when the dice are in error.
            val red = Color(0xFFE53935)
            // The ring sits 3px outside every edge of the die.
            drawRoundRect(
                red, r.topLeft - Offset(3f, 3f), Size(r.width + 6, r.height + 6),
                CornerRadius(g.dieSize * 0.22f), style = Stroke(6f),
            )
        }
    }
}

private fun DrawScope.drawPips(r: Rect, v: Int, color: Color) {
    // Pip offset and radius scale with die width. For example, width 40 gives a spacing of 9.2 and
    // a radius of 3.6.
    val p = r.width * 0.23f
    val pr = r.width * 0.09f
    val cx = r.center.x
    val cy = r.center.y
    // Standard layouts on a 3x3 grid (-1..1).
    val spots = when (v) {
        // Zero draws nothing. Any value outside 0..5, including negatives, uses the six-pip
        // layout.
        0 -> emptyList()
        1 -> listOf(0f to 0f)
        2 -> listOf(-1f to -1f, 1f to 1f)
        3 -> listOf(-1f to -1f, 0f to 0f, 1f to 1f)
        4 -> listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
        5 -> listOf(-1f to -1f, 1f to -1f, 0f to 0f, -1f to 1f, 1f to 1f)
        else -> listOf(-1f to -1f, 1f to -1f, -1f to 0f, 1f to 0f, -1f to 1f, 1f to 1f)
    }
    for ((sx, sy) in spots) {
        drawCircle(color, pr, Offset(cx + sx * p, cy + sy * p))
    }
}

/**
 * Picks the palette from settings, then the colours for the chosen checker side and style.
 */
fun boardColorsFor(s: Settings): BoardColors =
    BoardThemes.palette(s).colors(s.checkerSide, s.checkerStyle)
