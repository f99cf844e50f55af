/*
 * Paints the backgammon board and per-point label chips onto a Compose DrawScope, with all
 * positions coming from BoardGeometry and all colours from BoardColors. drawBoard paints back to
 * front: frame, playing surface, bar, tray, then the 24 triangles with optional numbers.
 * drawPointLabels must run after drawBoard so that its chips paint over the triangles.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.max

// ---------- Board surface, tray, point numbers ----------

private fun DrawScope.drawBoard(
    g: BoardGeometry, c: BoardColors, measurer: TextMeasurer, numbers: Boolean
) {
    // Frame background.
    drawRect(color = c.frame)
    // Playing-surface background (under the points).
    drawRect(
        color = c.surface,
        topLeft = Offset(g.playLeft, g.surfaceTop),
        size = Size(g.playRight - g.playLeft, g.surfaceBottom - g.surfaceTop)
    )
    // Bar strip.
    drawRect(color = c.frame, topLeft = Offset(g.columnLeft(6) - g.barW, 0f), size = Size(g.barW, size.height))
    // Tray strip and its inner rounded slot.
    drawRect(color = c.frame, topLeft = Offset(g.trayLeft, 0f), size = Size(g.trayW, size.height))
    // The slot is inset 12% of the tray width on each side (0.12 + 0.76 + 0.12 = 1) and vMargin
    // from the top and bottom.
    drawRoundRect(
        color = c.tray,
        topLeft = Offset(g.trayLeft + g.trayW * 0.12f, g.vMargin),
        size = Size(g.trayW * 0.76f, size.height - 2 * g.vMargin),
        cornerRadius = CornerRadius(6f, 6f)
    )

    // The 24 triangles.
    for (point in 0 until 24) {
        // Point indexes 0..23 are mapped to a screen column by g.column, and g.isTop decides which
        // half of the board the point sits in.
        val left = g.columnLeft(g.column(point))
        val top = g.isTop(point)
        val apexY = if (top) g.surfaceTop else g.surfaceBottom
        val baseY = if (top) g.surfaceTop + g.pointH else g.surfaceBottom - g.pointH
        // The wide edge runs along the surface edge at apexY, and the sides meet at a tip centred
        // in the column, pointH further in.
        val tri = Path().apply {
            moveTo(left, apexY)
            lineTo(left + g.pointW, apexY)
            lineTo(left + g.pointW / 2f, baseY)
            close()
        }
        // Even indexes use pointDark and odd indexes use pointLight, so neighbouring triangles
        // alternate.
        val dark = point % 2 == 0
        drawPath(tri, if (dark) c.pointDark else c.pointLight)

        if (numbers) {
            // Numbers are 1-based, so index 0 shows "1".
            val label = (point + 1).toString()
            val result = measurer.measure(label, TextStyle(color = c.label, fontSize = 14.sp))
            val labelX = left + (g.pointW - result.size.width) / 2f
            val labelY = if (top) 0f else size.height - result.size.height
            // Top numbers start at y=0 and move up 1px, while bottom numbers end at the bottom
            // edge and move down 1px, because subtracting -1 adds 1.
            drawText(result, topLeft = Offset(labelX, labelY - if (top) 1f else -1f))
        }
    }
}

private fun DrawScope.drawPointLabels(
    g: BoardGeometry,
    c: BoardColors,
    labels: Map<Int, PointLabel>,
    measurer: TextMeasurer
) {
    for ((point, lab) in labels) {
        // Keys outside 0..23 are skipped without any error.
        if (point !in 0..23) continue
        val text = measurer.measure(lab.text, TextStyle(color = lab.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium))
        // The chip is never narrower than 92% of a point. For example, text 20 wide with pointW 40
        // gives max(28, 36.8) = 36.8.
        val chipW = max(text.size.width + 8f, g.pointW * 0.92f)
        val chipH = text.size.height + 4f
        val cx = g.columnLeft(g.column(point)) + g.pointW / 2f
        val top = g.isTop(point)
        // Place the chip inside the triangle, against its tip.
        val chipY = if (top) g.surfaceTop + g.pointH - chipH else g.surfaceBottom - g.pointH
        val topLeft = Offset(cx - chipW / 2f, chipY)
        drawRoundRect(
            color = lab.fill,
            topLeft = topLeft,
            size = Size(chipW, chipH),
            cornerRadius = CornerRadius(chipH / 2f, chipH / 2f)
        )
        // The ring is stroked after the fill so that it shows on top, with a width of 14% of the
        // checker radius.
        if (lab.ring) {
            drawRoundRect(
                color = c.highlight,
                topLeft = topLeft,
                size = Size(chipW, chipH),
                cornerRadius = CornerRadius(chipH / 2f, chipH / 2f),
                style = Stroke(width = g.radius * 0.14f)
            )
        }
        // Because chipH is the text height plus 4, starting the text at chipY + 2 centres it
        // vertically, and cx centres it horizontally.
        drawText(
            text,
            topLeft = Offset(cx - text.size.width / 2, chipY + 2f)
        )
    }
}
