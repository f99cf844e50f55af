/*
 * Draws a one-line bar chip with a label and a monospace value, plus a helper that wraps a checker
 * icon as inline score content. The chip measures both strings off-screen against the box's
 * maximum width, caches the largest label size that fits, then lays the two texts out in a row.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Checker icon shown inline in the score text; the alternate text is ignored. */
private fun scoreTextIcon(c: Color, rim: Color): @Composable (String) -> Unit = { CheckerIcon(c, rim = rim) }

/** Bar chip content: picks the largest label font size that still fits beside the value. */
@Composable
private fun BoxWithConstraintsScope.BarChipContent(
    text: String,
    value: String
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val typography = MaterialTheme.typography
    val valueStyle = typography.bodySmall.copy(fontFamily = FontFamily.Monospace)

    // Keyed on text, value, width, density and typography, so measuring reruns only when one of
    // them changes.
    val textFontSize = remember(text, value, maxWidth, density, typography) {
        with(density) {
            val valueWidth = measurer.measure(value, valueStyle).size.width
            val spacer = 8.dp.toPx()
            // With maxWidth 200px, a 40px value and 8dp at density 2 (16px), the label gets 144px;
            // a value wider than the box leaves a negative budget.
            val maxTextWidth = maxWidth.toPx() - valueWidth - spacer

            // Tries 14 down to 11 sp and keeps the first that fits; if none fit, 11 sp is used and
            // the label ellipsizes.
            listOf(14, 13, 12, 11).firstOrNull { sp ->
                measurer.measure(
                    text,
                    typography.bodyMedium.copy(fontSize = sp.sp, fontWeight = FontWeight.SemiBold)
                ).size.width <= maxTextWidth
            } ?: 11
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the label whatever width the value leaves.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = typography.bodyMedium.copy(fontSize = textFontSize.sp),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Without wrapping, the value keeps its full measured width.
        Text(
            text = value,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1,
            style = typography.bodySmall
        )
    }
}
