/*
 * Builds the Deep Dive icon as a vector: an arrow outlined in the caller's stroke color with a
 * fixed red dot inside. DeepDiveIcon reads the current content color, builds and remembers the
 * vector for it, and draws it untinted.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

/**
 * The Deep Dive icon: a downward arrow outlined in [stroke] with a filled red dot
 * inside it.
 */
fun deepDiveVector(stroke: Color): ImageVector = ImageVector.Builder(
    name = "DeepDive",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // Arrow outline (stem and head), stroke only.
    path(
        stroke = SolidColor(stroke),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ) {
        // The outline starts at the stem's top-left corner (9.5, 1.5), runs across and down to the
        // head's right corner (19, 7), then to the tip (12, 22.5), then to the left corner (5, 7),
        // and back to the stem.
        moveTo(9.5f, 1.5f); lineTo(14.5f, 1.5f); lineTo(14.5f, 7.0f)
        lineTo(19.0f, 7.0f); lineTo(12.0f, 22.5f); lineTo(5.0f, 7.0f); lineTo(9.5f, 7.0f)
        close()
    }
    // The dot: a filled circle in a fixed red, whatever the stroke color.
    path(fill = SolidColor(Color(0xFFE24B4A))) {
        // The two end points are 5 apart, exactly twice the 2.5 radius, so each arc is a
        // semicircle. Together they form a full circle centred at (12, 11.6).
        moveTo(9.5f, 11.6f); arcTo(2.5f, 2.5f, 0f, isMoreThanHalf = true, isPositiveArc = true, 14.5f, 11.6f)
        arcTo(2.5f, 2.5f, 0f, isMoreThanHalf = true, isPositiveArc = true, 9.5f, 11.6f); close()
    }
}.build()

/** The deep-dive icon, outlined in the current LocalContentColor. */
@Composable
fun DeepDiveIcon(contentDescription: String?, modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    // Keying remember on color rebuilds the vector only when the content color changes.
    val vector = remember(color) { deepDiveVector(color) }
    // If a tint were applied it would recolor every path, including the red dot.
    Icon(
        painter = rememberVectorPainter(vector),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = Color.Unspecified, // the painter already carries the tint
    )
}
