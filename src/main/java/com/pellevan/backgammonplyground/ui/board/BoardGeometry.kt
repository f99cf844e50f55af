/*
 * Lays out a backgammon board in screen pixels and converts between core point indices and screen
 * positions in both directions. Every size is derived once from width, height and mirrored at
 * construction. checkerCenter, barCenter, diceRects and cubeAside go from board state to
 * coordinates for drawing. hitTest, slotAt, barSlotAt and hitsHumanDice map a touch back to board
 * targets. Mirroring is applied through column and columnLeft, so drawing and hit testing agree on
 * the same layout.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.abs
import kotlin.math.min

/**
 * Geometry of the board in screen coordinates.
 * Mapping to the core: core point `idx` (0..23) = the standard orientation
 * (points 12..23 on top, 11..0 bottom, all left→right when not mirrored).
 * `24` = bar, `-1` = off (the tray).
 *
 * @param mirrored false = tray on the right, true = tray on the left and the
 *   columns reversed.
 */
internal class BoardGeometry(
    val width: Float,
    val height: Float,
    val mirrored: Boolean = false,
) {
    val margin = width * 0.018f
    val vMargin = height * 0.04f
    val surfaceTop = vMargin
    val surfaceBottom = height - vMargin

    /** Width of the tray. */
    val trayW = width * 0.075f
    val barW = width * 0.065f

    /** Left and right edge of the play area (without trays/margins). */
    val playLeft = if (mirrored) trayW + margin else margin
    val playRight = if (mirrored) width - margin else width - trayW - margin
    /**
     * Twelve columns share the play width minus the bar. For example, at width 1000 margin is 18
     * and trayW is 75, so playLeft is 18 and playRight is 907; with barW 65, pointW = (889 - 65) /
     * 12 ≈ 68.7.
     */
    val pointW = (playRight - playLeft - barW) / 12f
    val pointH = (surfaceBottom - surfaceTop) * 0.42f
    /** Checker radius — limited by both point width and surface height. */
    val radius = min(pointW * 0.5f, (surfaceBottom - surfaceTop) / 21.5f)

    /** Center of the bar (between columns 5 and 6). */
    val barCenterX = playLeft + 6 * pointW + barW / 2

    /** Left edge of the tray. */
    val trayLeft = if (mirrored) 0f else width - trayW

    /** Screen x of a column (0..11 left→right); columns from 6 on lie right of the bar. */
    fun columnLeft(col: Int) = playLeft + col * pointW + if (col >= 6) barW else 0f

    /** Doubling cube size and width of the pass slot. */
    val cubeSize = barW * 0.86f
    val passW = pointW * 1.85f

    /** Left x of the cube slot (first) and of the pass slot (second) within one board half. */
    fun cubeAside(): Pair<Float, Float> {
        // The space a six-column half leaves beside the cube and the pass slot is split into three
        // equal gaps: before, between and after the two slots.
        val gap = (6 * pointW - cubeSize - passW) / 3
        return if (mirrored) {
            // Right half, pass slot first, then the cube.
            columnLeft(6).let { left -> left + 2 * gap + passW to left + gap }
        } else {
            // Left half, cube first, then the pass slot.
            val left = playLeft
            (left + gap) to (left + 2 * gap + cubeSize)
        }
    }

    fun isTop(index: Int) = index >= 12

    /** Screen column (0..11) of core point index. */
    fun column(index: Int): Int {
        // Bottom points run right to left, so index 0 maps to column 11 and index 11 to column 0,
        // while top index 12 maps to column 0. Mirroring then flips this, putting index 0 in
        // column 0.
        val c = if (index < 12) 11 - index else index - 12
        return if (mirrored) 11 - c else c
    }

    /** Screen x of the column center for core point index. */
    fun pointCenterX(index: Int): Float = columnLeft(column(index)) + pointW / 2

    /** Screen center of the checker for slot `k` at point `index`. */
    fun checkerCenter(index: Int, k: Int): Offset {
        val x = pointCenterX(index)
        val d = 2 * radius
        // Only five checkers fit in one row; later ones restart at the edge, shifted half a radius
        // per layer. For example, k = 7 gives kk 2 and layer 1, so the offset is 4r + 0.5r = 4.5r.
        val kk = k % 5
        val layer = k / 5
        val offset = kk * d + layer * radius * 0.5f
        return if (isTop(index)) {
            Offset(x, surfaceTop + radius + offset)
        } else {
            Offset(x, surfaceBottom - radius - offset)
        }
    }

    /** Center of the 'k'-th checker of a bar stack of Player `player`. */
    fun barCenter(player: Int, k: Int): Offset {
        val d = 2 * radius
        val y0 = height / 2
        return if (player == 0) {
            // Player 0's bar stack grows upward from above the middle and player 1's grows
            // downward, keeping 2.2 radii clear on each side of the centre line.
            Offset(barCenterX, y0 - radius * 2.2f - k * d)
        } else {
            Offset(barCenterX, y0 + radius * 2.2f + k * d)
        }
    }

    val dieSize: Float
        get() = min(pointW * 0.95f, height * 0.11f) * 0.8f // 20% smaller

    /** Screen rects of the two dice of `owner`. */
    fun diceRects(owner: Int): List<Rect> {
        val gap = dieSize * 0.25f
        val total = 2 * dieSize + gap
        // Owner 0's dice sit in the right half unless mirrored, and owner 1's sit in the opposite
        // half, so the inequality picks the half.
        val halfLeft = if ((owner == 0) != mirrored) columnLeft(6) else columnLeft(0)
        val x0 = halfLeft + (6 * pointW - total) / 2
        val y = height / 2 - dieSize / 2
        return List(2) {
            Rect(
                Offset(x0 + it * (dieSize + gap), y),
                Size(dieSize, dieSize),
            )
        }
    }

    /** Whether a point is in the dice area of `owner`. */
    fun hitsHumanDice(p: Offset, owner: Int = 0): Boolean {
        val rects = diceRects(owner)
        val pad = dieSize * 0.25f
        // A single padded rectangle from the first die's top-left corner to the second die's
        // bottom-right corner also covers the gap between the dice.
        return Rect(
            rects[0].left - pad,
            rects[0].top - pad,
            rects[1].right + pad,
            rects[1].bottom + pad
        ).contains(p)
    }

    /** Maps the y coordinate of `p` onto the slot 0..4 at point `index`. */
    fun slotAt(index: Int, p: Offset): Int {
        val depth = if (isTop(index)) p.y - surfaceTop else surfaceBottom - p.y
        // The touch depth from the board edge is divided by the checker diameter. Clamping maps
        // touches beyond the fifth slot, or outside the edge, onto 0..4.
        return (depth / (2 * radius)).toInt().coerceIn(0, 4)
    }

    /** Stack direction along y: top points grow downward (1), bottom points upward (-1). */
    fun stackDirection(index: Int) = if (isTop(index)) 1f else -1f

    /** For a bar stack: direction away from the bar center. */
    fun barStackDirection(player: Int) = if (player == 0) -1f else 1f

    /** Player (0 above the middle, 1 below) and bar slot index for `p`. */
    fun barSlotAt(p: Offset): Pair<Int, Int> {
        val y0 = height / 2
        val player = if (p.y < y0) 0 else 1
        // Subtracting 1.2 radii measures from near the first checker. Touches closer to the centre
        // clamp to slot 0, and there is no upper bound on the slot.
        val d = abs(p.y - y0) - radius * 1.2f
        return player to (d / (2 * radius)).toInt().coerceAtLeast(0)
    }

    /** Target point for a drag at `p` (24 = bar, -1 = off), or null outside the board. */
    fun hitTest(p: Offset): Int? {
        // The tray is tested before the play-area bounds, because the mirrored tray lies left of
        // playLeft and would otherwise return null.
        if (p.x >= trayLeft && p.x < trayLeft + trayW) return -1 // Tray = bear off
        if (p.x < playLeft || p.x > playRight) return null
        // The bar is the barW-wide span immediately left of columnLeft(6).
        if (p.x >= columnLeft(6) - barW && p.x < columnLeft(6)) return 24 // Bar
        val col = (0 until 12).firstOrNull { c ->
            p.x >= columnLeft(c) && p.x < columnLeft(c) + pointW
        } ?: return null
        val effective = if (mirrored) 11 - col else col
        // Undoing the mirror gives the unmirrored column. The upper half maps columns 0..11 to
        // points 12..23 and the lower half to points 11..0; for example, unmirrored column 0 below
        // the middle gives point 11.
        return if (p.y < height / 2) effective + 12 else 11 - effective
    }
}
