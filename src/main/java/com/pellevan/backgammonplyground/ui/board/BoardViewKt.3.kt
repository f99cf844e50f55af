/*
 * Draws backgammon pieces and highlights onto a Compose DrawScope, taking positions from a
 * BoardGeometry and colours from BoardColors. drawFlags outlines whole point columns for a set of
 * flagged indices. drawCheckers walks each player's points, bar and borne-off tray, and calls
 * checker for every visible piece. checker paints one disc, either from stroked circles or from a
 * pattern image. Pattern seeds depend only on player, slot and stack position.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.data.CheckerStyle
import kotlin.math.ceil

private fun DrawScope.drawFlags(g: BoardGeometry, flagged: Set<Int>) {
    val flag = Color(0xFFFF9800)
    flagged.forEach { p ->
        if (p !in 0..23) return@forEach
        val l = g.columnLeft(g.column(p))
        val top = g.isTop(p)
        // The height is ten radii (five checker diameters) plus a pad of 0.3 radius.
        val h = g.radius * 10 + g.radius * 0.30f
        // Top-row points grow downward from surfaceTop, and bottom-row points end at
        // surfaceBottom.
        val y = if (top) g.surfaceTop else g.surfaceBottom - h
        // The translucent fill is drawn first so that the opaque stroke on the same rectangle sits
        // over it.
        drawRoundRect(
            color = flag.copy(alpha = 0.28f),
            topLeft = Offset(l + 1f, y),
            size = Size(g.pointW - 2f, h),
            cornerRadius = CornerRadius(g.radius * 0.4f, g.radius * 0.4f)
        )
        drawRoundRect(
            color = flag,
            topLeft = Offset(l + 1f, y),
            size = Size(g.pointW - 2f, h),
            cornerRadius = CornerRadius(g.radius * 0.4f, g.radius * 0.4f),
            style = Stroke(width = g.radius * 0.12f)
        )
    }
}

/**
 * Draws one checker of the chosen [style]. Rim-carrying styles outline with [rim];
 * Catalin/Swirl draw a pattern image from `CheckerPatterns`. The pattern is derived
 * from [seed] unless [pattern] is given directly.
 */
fun DrawScope.checker(
    center: Offset,
    r: Float,
    fill: Color,
    rim: Color,
    style: CheckerStyle,
    seed: Int = 0,
    pattern: Int = CheckerPatterns.patternOf(seed),
) {
    when (style) {
        CheckerStyle.RIMMED -> {
            drawCircle(color = fill, radius = r, center = center)
            drawCircle(
                color = rim, radius = r * 0.96f, center = center,
                style = Stroke(width = r * 0.08f)
            )
            drawCircle(color = rim.copy(alpha = 0.35f), radius = r * 0.6f, center = center, style = Stroke(width = r * 0.05f))
        }

        CheckerStyle.FLAT -> {
            drawCircle(color = fill, radius = r, center = center)
            drawCircle(color = rim, radius = r * 0.98f, center = center, style = Stroke(width = r * 0.04f))
        }

        CheckerStyle.DOUBLE_RING -> {
            drawCircle(color = fill, radius = r, center = center)
            drawCircle(color = rim, radius = r * 0.94f, center = center, style = Stroke(width = r * 0.10f))
            drawCircle(color = rim, radius = r * 0.64f, center = center, style = Stroke(width = r * 0.09f))
        }

        CheckerStyle.CATALIN, CheckerStyle.SWIRL -> {
            // The image side is the diameter rounded up, so the disc fits. For example, r = 10.3
            // gives 21 px, and the 10.5 offset centres it on center.
            val size = ceil(r * 2f).toInt()
            val bmp = CheckerPatterns.image(style, fill, rim, size, pattern)
            drawImage(image = bmp, topLeft = center - Offset(size / 2f, size / 2f))
        }
    }
}

private fun DrawScope.drawCheckers(g: BoardGeometry, c: BoardColors, board: Board, dragFrom: Int?, measurer: TextMeasurer, dragPlayer: Int = 0) {
    for (player in 0..1) {
        val fill = if (player == 0) c.human else c.cpu
        val rim = if (player == 0) c.humanRim else c.cpuRim
        // Board slots 0-23.
        for (idx in 0 until 24) {
            // Counts are read in each player's own numbering. The geometry is always addressed in
            // player-0 numbering.
            var n = board.count(player, idx)
            // Hide the checker lifted during a drag, counted for the player
            // who owns the dragged piece.
            if (player == dragPlayer) {
                // dragFrom is in player-0 numbering, so player 1's index is mirrored. For example,
                // idx 3 for player 1 is slot 20.
                val i = if (player == 0) idx else 23 - idx
                if (dragFrom != null && dragFrom == i) n -= 1
            }
            if (n <= 0) continue
            val humanIdx = if (player == 0) idx else 23 - idx
            // At most five checkers are drawn. The seed for player 1, slot 20, k 2 is 1000 + 320 +
            // 2 = 1322. Because k stays below 16, two slots never share a seed.
            val shown = minOf(n, 5)
            // Per-slot seed drives style patterns.
            for (k in 0 until shown) checker(g.checkerCenter(humanIdx, k), g.radius, fill, rim, c.checkerStyle, seed = player * 1000 + humanIdx * 16 + k)
            // An overflowing point prints its full count centred on the fifth checker (k = 4).
            if (n > 5) {
                val center = g.checkerCenter(humanIdx, 4)
                val t = measurer.measure(n.toString(), TextStyle(color = if (player == 0) c.humanPip else c.cpuPip, fontSize = 14.sp, fontWeight = FontWeight.Bold))
                drawText(t, topLeft = center - Offset(t.size.width / 2f, t.size.height / 2f))
            }
        }
        // Bar (hide a lifted bar checker of the dragging player).
        var bar = board.bar(player)
        // A dragFrom of 24 means the piece was lifted from the bar.
        if (player == dragPlayer && dragFrom != null && dragFrom == 24) bar -= 1
        // The bar shows up to four checkers, and the full count is printed over the fourth (k = 3)
        // when there are more.
        val nbar = minOf(bar, 4)
        // The +500 offset keeps bar seeds clear of point seeds, which reach at most 23 × 16 + 4 =
        // 372.
        for (k in 0 until nbar) checker(g.barCenter(player, k), g.radius, fill, rim, c.checkerStyle, seed = player * 1000 + 500 + k)
        if (bar > 4) {
            val t = measurer.measure(bar.toString(), TextStyle(color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            val center = g.barCenter(player, 3)
            drawText(t, topLeft = center - Offset(t.size.width / 2f, t.size.height / 2f))
        }
        // Borne-off tray: stack each player's off count as slabs along the strip.
        val off = board.off(player)
        val half = size.height / 2f
        // Each half, less 1.5 margins, is split into 15 slabs. For example, a height of 600 with
        // vMargin 20 gives (300 − 30) / 15 = 18 px.
        val slab = (half - g.vMargin * 1.5f) / 15f
        for (k in 0 until off) {
            // Player 0 stacks upward from the bottom margin, and player 1 stacks downward from the
            // top margin.
            val y = if (player == 0) size.height - g.vMargin - (k + 1) * slab else g.vMargin + k * slab
            val cx = g.trayLeft + g.trayW * 0.18f
            // Slabs are inset 1 px at top and bottom and span 64% of the tray width, starting 18%
            // in, which centres them.
            drawRoundRect(color = fill, topLeft = Offset(cx, y + 1f), size = Size(g.trayW * 0.64f, slab - 2f), cornerRadius = CornerRadius(3f, 3f))
            drawRoundRect(color = rim, topLeft = Offset(cx, y + 1f), size = Size(g.trayW * 0.64f, slab - 2f), cornerRadius = CornerRadius(3f, 3f), style = Stroke(width = 1f))
        }
    }
}
