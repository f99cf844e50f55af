/*
 * Turns a candidate list into filled rectangles in the tray's 0..1 space. gridParts keeps near
 * plays (non-null loss within limit), then per GridFill mode draws one full block, bars sized by
 * closeness, or a treemap whose leaves tile the whole rectangle.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.data.GridFill
import kotlin.math.abs

/**
 * Slot tagged on the grey block that BLOCKS mode adds when the best play is unselected.
 */
const val GREY_SLOT = -1
/**
 * Lower bound for closeness, so a play exactly at the limit still draws a visible bar or block.
 */
const val SLIVER = 0.15f

/** Tight plays get a wide/tall bar; marginal ones a thin sliver. Range-anchored so a
 *  near-tie reads clearly different from slightly-bad. */
internal fun closeness(loss: Float, limit: Float): Float =
    (1f - loss / limit).coerceIn(SLIVER, 1f)

/**
 * Filled-fraction parts of the candidate cells for a [GridFill] mode, as pure geometry
 * in the cell tray's 0..1 space.
 *
 * [bestUnselected] is passed through as [GridParts.greyBackground] (except in BLOCKS).
 * In SOLID the best cell is filled in full only when [bestUnselected] is false.
 */
internal fun gridParts(
    fill: GridFill,
    entries: List<GridEntry>,
    limit: Float,
    bestUnselected: Boolean,
    aspect: Float = 11f / 6f,
): GridParts {
    // Null losses are never near; a loss equal to limit still counts.
    val near = entries.filter { (it.loss?.let { l -> l <= limit }) ?: false }
    // Slot breaks ties between equal losses, giving a fixed order.
    val nearSorted = near.sortedWith(compareBy({ it.loss }, { it.slot }))
    return when (fill) {
        // Only the first entry in list order at or under 0.0005 fills the cell, and only when the
        // best is selected.
        GridFill.SOLID -> GridParts(
            greyBackground = bestUnselected,
            parts = entries
                .firstOrNull { (it.loss?.let { l -> l <= 0.0005f }) ?: false }
                ?.takeIf { !bestUnselected }
                ?.let { listOf(GridPart(0f, 0f, 1f, 1f, it.slot)) }
                .orEmpty(),
        )
        GridFill.FIXED_BARS -> {
            // Fixed positions: entry i occupies band [i/N, (i+1)/N) of the axis.
            // Thickness varies by loss value, not rank. Over-threshold → no part.
            val n = entries.size.coerceAtLeast(1)
            GridParts(
                greyBackground = bestUnselected,
                parts = entries.mapIndexedNotNull { i, e ->
                    val l = e.loss ?: return@mapIndexedNotNull null
                    if (l > limit) return@mapIndexedNotNull null
                    val c = closeness(l, limit)
                    // Bars sit on the bottom edge. Example: 4 entries, i = 2, c = 0.8 gives x 0.5,
                    // y 0.2, width 0.25, height 0.8.
                    GridPart(i.toFloat() / n, 1f - c, 1f / n, c, e.slot)
                },
            )
        }
        GridFill.BARS -> {
            // Same thickness rule, but only near plays, packed side by side in slot order.
            val ranked = nearSorted.sortedBy { it.slot }
            // Width is shared among near plays only, so bars widen as fewer plays qualify.
            val n = ranked.size.coerceAtLeast(1)
            GridParts(
                greyBackground = bestUnselected,
                parts = ranked.mapIndexed { i, e ->
                    val c = closeness(e.loss!!, limit)
                    GridPart(i.toFloat() / n, 1f - c, 1f / n, c, e.slot)
                },
            )
        }
        GridFill.BLOCKS -> {
            // One treemap so the whole tray tiles exactly. Cell area ∝ weight; order
            // (by loss, then slot) decides the slice mapping so the best comes first.
            // (slot, weight): grey (when the best is unselected) gets weight 1, near
            // plays are weighted by closeness.
            val items = buildList {
                // Added first so the grey block takes the first slice.
                if (bestUnselected) add(GREY_SLOT to 1f)
                nearSorted.forEach { add(it.slot to closeness(it.loss!!, limit)) }
            }
            GridParts(greyBackground = false, parts = treemap(items, 0f, 0f, 1f, 1f, aspect))
        }
    }
}

/** Slice-and-dice: place [items] (ordered, weights ∝ cell area) into [x,y,w,h],
 *  splitting the weight at the halfway point and recursing. Leaf count == items.size,
 *  so the full cell set covers the tray exactly. */
internal fun treemap(
    items: List<Pair<Int, Float>>,
    x: Float, y: Float, w: Float, h: Float, aspect: Float,
): List<GridPart> {
    if (items.isEmpty()) return emptyList()
    if (items.size == 1) return listOf(GridPart(x, y, w, h, items[0].first))
    val total = items.sumOf { it.second.toDouble() }.toFloat()
    var run = 0f
    var bestK = 1
    var bestDiff = Float.MAX_VALUE
    // Picks the earliest split whose prefix weight is closest to half the total. Example: weights
    // 1, 0.8, 0.5 (total 2.3) give diff 0.15 at k = 1 and 0.65 at k = 2, so bestK = 1.
    for (k in 1 until items.size) {
        run += items[k - 1].second
        val diff = abs(run - total / 2f)
        if (diff < bestDiff) { bestDiff = diff; bestK = k }
    }
    val left = items.subList(0, bestK)
    val right = items.subList(bestK, items.size)
    // Share of the rectangle given to the left group; above, 1 / 2.3 ≈ 0.435.
    val frac = left.sumOf { it.second.toDouble() }.toFloat() / total
    // Split across the longer side; places/sizes are in 0..1 space, and w*aspect vs h
    // converts back to roughly-square pixel proportions.
    return if (w * aspect >= h) {
        // Width wins ties; with aspect 11/6 a 1×1 tray gives 1.83 >= 1, so the first cut divides
        // the width.
        treemap(left, x, y, w * frac, h, aspect) + treemap(right, x + w * frac, y, w * (1 - frac), h, aspect)
    } else {
        treemap(left, x, y, w, h * frac, aspect) + treemap(right, x, y + h * frac, w, h * (1 - frac), aspect)
    }
}
