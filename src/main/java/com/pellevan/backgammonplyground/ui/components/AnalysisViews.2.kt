/*
 * Two small composables for analysis views: a capsule label tinted by a move's severity, and a
 * miniature checker. ErrorPill picks its fill alpha and text colour from the result of dark().
 * CheckerIcon reads the checker style from LocalCheckerStyle, which a caller can provide higher in
 * the tree. It then hands the drawing to drawCheckerBlob.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.data.CheckerStyle

/** The checker style used by [CheckerIcon]; rimmed unless provided otherwise. */
val LocalCheckerStyle: ProvidableCompositionLocal<CheckerStyle> = staticCompositionLocalOf { CheckerStyle.RIMMED }

/**
 * A small pill showing [text], tinted by the fill for [severity]. On dark the text takes
 * the severity colour; on light it is near-black.
 */
@Composable
fun ErrorPill(
    text: String,
    severity: Severity,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    mono: Boolean = false,
    bold: Boolean = false,
) {
    // Read once so the fill alpha and the text colour follow the same theme decision.
    val dark = dark()
    // RoundedCornerShape(50) rounds the corners at 50 percent, which makes a capsule. The fill is
    // more transparent on dark (0.30) than on light (0.55).
    Box(
        modifier = modifier
            .background(severityFill(severity).copy(alpha = if (dark) 0.30f else 0.55f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Centred line-height alignment with Trim.None keeps the single line vertically centred in
        // the pill. A null font family or weight leaves the value from style in place.
        Text(
            text = text,
            color = if (dark) severityColor(severity) else Color(0xFF141414),
            style = style.copy(
                textAlign = TextAlign.Center,
                lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
            ),
            fontFamily = if (mono) FontFamily.Monospace else null,
            fontWeight = if (bold) FontWeight.SemiBold else null,
            maxLines = 1,
        )
    }
}

/**
 * A small checker icon in [color], drawn in the current [LocalCheckerStyle]. Pass [rim]
 * to set the rim colour explicitly; left unspecified it is [color] with its red, green
 * and blue scaled to 62%.
 */
@Composable
fun CheckerIcon(color: Color, modifier: Modifier = Modifier, rim: Color = Color.Unspecified) {
    // For example, an opaque colour with red 1.0, green 0.5 and blue 0.0 gets the rim 0.62, 0.31,
    // 0.0 at the same alpha.
    val rimColor = if (rim != Color.Unspecified) rim else Color(
        red = color.red * 0.62f, green = color.green * 0.62f, blue = color.blue * 0.62f,
        alpha = color.alpha,
    )
    // The style is read here because the Canvas draw lambda is not a composable scope.
    val style = LocalCheckerStyle.current
    Canvas(modifier.size(12.dp)) {
        // The icon always passes showHalo = false and hole = 0 to the shared checker drawing.
        drawCheckerBlob(color, rimColor, showHalo = false, style, hole = 0)
    }
}
