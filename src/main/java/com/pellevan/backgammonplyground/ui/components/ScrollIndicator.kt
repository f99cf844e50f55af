/*
 * Draws the wrapped content first, then overlays a bottom fade and a right-edge thumb. Both are
 * recomputed from the ScrollState on every draw, and neither is drawn when there is nothing to
 * scroll.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/**
 * A draggable-looking scroll thumb (not a real scrollbar) plus, whenever there's
 * still content below the visible area, a faint fade over the bottom edge that
 * hints "more this way" — both visual signals that the content inside is
 * scrollable.
 *
 * Purely decorative; hidden automatically when there's nothing to scroll.
 */
fun Modifier.scrollIndicator(
    state: ScrollState,
    thumb: Color,
    background: Color,
): Modifier = drawWithContent {
    drawContent()
    val max = state.maxValue
    // A maxValue of Int.MAX_VALUE means the scroll range has not been measured yet, so both
    // overlays are skipped, just as they are with no overflow.
    if (max <= 0 || max == Int.MAX_VALUE) return@drawWithContent

    val fadeHeight = 28.dp.toPx()
    // Subtle fade at the bottom edge while there's still content hidden below.
    if (state.value < max) {
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(background.copy(alpha = 0f), background),
                startY = size.height - fadeHeight,
                endY = size.height,
            ),
            topLeft = Offset(0f, size.height - fadeHeight),
            size = Size(size.width, fadeHeight),
        )
    }

    // Proportional thumb at the right edge.
    val viewport = size.height
    // Content height is the viewport plus the hidden overflow, and the thumb takes the viewport's
    // share of it, with a 24dp minimum. For example, viewport 400 and max 600 give content 1000
    // and a thumb of 160.
    val content = viewport + max
    val thumbHeight = (viewport * viewport / content).coerceAtLeast(24.dp.toPx())
    // The thumb only travels viewport minus thumbHeight, so at value == max its bottom meets the
    // bottom edge.
    val thumbTop = (viewport - thumbHeight) * state.value / max
    val thumbWidth = 3.dp.toPx()
    drawRoundRect(
        color = thumb,
        topLeft = Offset(size.width - thumbWidth, thumbTop),
        size = Size(thumbWidth, thumbHeight),
        cornerRadius = CornerRadius(thumbWidth / 2),
    )
}
