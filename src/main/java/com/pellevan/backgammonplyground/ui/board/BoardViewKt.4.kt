/*
 * Paints board overlays onto a Compose DrawScope: rings on checkers that can move, marks on legal
 * destinations, and the doubling cube with its value. Both functions take every position from
 * BoardGeometry and every color from BoardColors, and only read the Board for stack heights. Index
 * 24 stands for the bar and -1 for bearing off.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState

/**
 * Movable indices are from the mover's view, so for player 1 the stack is read at 23 - idx; for
 * example, idx 5 reads point 18.
 */
private fun DrawScope.drawHighlights(
    g: BoardGeometry,
    c: BoardColors,
    board: Board,
    movable: Set<Int>,
    selected: Int?,
    destinations: Set<Int>,
    player: Int = 0,
    selectedCount: Int = 1,
) {
    movable.forEach { idx ->
        val selectedHere = idx == selected
        // Only the selected point rings more than one checker, and a selectedCount of zero still
        // rings one.
        val count = if (selectedHere) selectedCount.coerceAtLeast(1) else 1
        // Slot of the topmost checker on the movable point or on the bar.
        val topSlot = if (idx == 24) (board.bar(player) - 1).coerceIn(0, 3) else {
            (board.count(player, if (player == 0) idx else 23 - idx) - 1).coerceIn(0, 4)
        }
        // Ring as many checkers as are selected, from the top of the stack down.
        repeat(count) { k ->
            val slot = topSlot - k
            // Stops when the selection is taller than the drawn stack; for example, topSlot 1 with
            // count 3 draws slots 1 and 0, then skips.
            if (slot < 0) return@repeat
            val center = if (idx == 24) g.barCenter(player, slot) else g.checkerCenter(idx, slot)
            drawCircle(c.highlight, radius = g.radius * 1.02f, center = center,
                alpha = if (selectedHere) 1f else 0.75f,
                style = Stroke(g.radius * (if (selectedHere) 0.28f else 0.13f)))
        }
    }
    destinations.forEach { d ->
        if (d == -1) {
            // Bearing off highlights the lower half of the tray.
            drawRoundRect(
                c.highlight.copy(alpha = 0.35f),
                topLeft = Offset(g.trayLeft + 4f, size.height / 2),
                size = Size(g.trayW - 8f, size.height / 2 - g.vMargin),
                cornerRadius = CornerRadius(8f, 8f),
            )
            return@forEach
        }
        // Capped at 4, so a landing on a tall stack reuses the top visible slot.
        val n = board.count(0, d).coerceAtMost(4)
        // A single opposing checker is hit, so land right on it and ring it.
        val landSlot = if (board.count(1, 23 - d) == 1) 0 else n
        val center = g.checkerCenter(d, landSlot)
        drawCircle(c.highlight, radius = g.radius * 0.95f, center = center, alpha = 0.45f)
        drawCircle(c.highlight, radius = g.radius * 0.95f, center = center,
            style = Stroke(g.radius * 0.1f))
    }
}

private fun DrawScope.drawCube(g: BoardGeometry, c: BoardColors, cube: CubeState, offered: Boolean, aside: Boolean, measurer: TextMeasurer) {
    // Keep the doubling cube legible when the board is drawn small.
    val small = size.width < 220.dp.toPx()
    // Small boards get a fixed 13dp cube, and larger ones at least 26dp.
    val s = if (small) 13.dp.toPx() else kotlin.math.max(g.cubeSize, 26.dp.toPx())
    val value = if (offered) cube.value * 2 else cube.value
    // A centered cube at value 1 shows 64, as in the usual backgammon convention.
    val label = if (value == 1) "64" else value.toString()
    val y: Float
    if (offered) {
        // An offered cube sits at mid-height.
        y = size.height / 2 - s / 2
    } else if (cube.owner == 0) {
        // Owner 0's cube sits at the bottom edge, owner 1's at the top, and an unowned cube is
        // centered.
        y = size.height - g.vMargin - s
    } else if (cube.owner == 1) y = g.vMargin else y = size.height / 2 - s / 2
    val x = when {
        !offered -> g.barCenterX - s / 2
        aside -> g.cubeAside().first
        else -> g.columnLeft(if (g.mirrored) 9 else 3) - s / 2
    }
    // Light face, then a gray outline.
    drawRoundRect(Color(0xFFF7F3EA), topLeft = Offset(x, y), size = Size(s, s), cornerRadius = CornerRadius(s * 0.15f))
    drawRoundRect(Color(0xFF555555), topLeft = Offset(x, y), size = Size(s, s),
        cornerRadius = CornerRadius(s * 0.15f), style = Stroke(2f))
    // The font size turns s from px to dp and takes 42 percent, at least 14sp; for example, s of
    // 26dp gives about 10.9, so 14sp is used.
    val text = measurer.measure(
        label,
        TextStyle(color = Color(0xFF222222), fontSize = if (small) 8.sp else (s / density * 0.42f).coerceAtLeast(14f).sp, fontWeight = FontWeight.Bold),
    )
    // Centers the measured label inside the cube square.
    drawText(text, topLeft = Offset(x + (s - text.size.width) / 2, y + (s - text.size.height) / 2))
}
