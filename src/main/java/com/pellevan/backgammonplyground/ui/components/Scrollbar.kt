/*
 * Reads a theme colour during composition and caches a draw lambda for it. The lambda draws the
 * content and then a proportional thumb on the right edge, and is rebuilt only when the state or
 * the colour changes.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/**
 * A slim, always-visible-while-scrollable scrollbar thumb drawn over the right
 * edge of whatever this is applied to.
 */
@Composable
fun Modifier.scrollbar(state: ScrollState): Modifier {
    val color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    // Keyed on state and color, so recomposition reuses the same lambda unless either of them
    // changes.
    val onDraw = remember<ContentDrawScope.() -> Unit>(state, color) {
        {
            drawContent()
            val max = state.maxValue
            if (max > 0 && max != Int.MAX_VALUE) {
                val viewport = size.height
                val content = viewport + max
                val thumbHeight = (viewport * viewport / content).coerceAtLeast(24.dp.toPx())
                // Converting to Float before dividing keeps the fraction. With Int division, every
                // position below max would put the thumb at the top.
                val thumbTop = state.value.toFloat() / max * (viewport - thumbHeight)
                val thumbWidth = 3.dp.toPx()

                drawRoundRect(
                    color = color,
                    topLeft = Offset(size.width - thumbWidth, thumbTop),
                    size = Size(thumbWidth, thumbHeight),
                    cornerRadius = CornerRadius(thumbWidth / 2),
                )
            }
        }
    }
    return drawWithContent(onDraw)
}
