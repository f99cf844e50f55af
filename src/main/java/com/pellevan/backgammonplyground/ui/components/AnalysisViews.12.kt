/*
 * Renders one row of a cube-analysis table: a weighted label, optional "my answer" and "played"
 * tags, the equity in a fixed-width monospace column, and a reserved error column. The error shown
 * is the row's shortfall from the best option, drawn either as a pill carrying a severity from
 * XgRules or as plain muted text.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.XgRules

/**
 * A fixed width keeps the equity column aligned from row to row.
 */
private const val MY_COL_WIDTH_DP = 70

/** One row in the cube analysis table. */
@Composable
private fun CubeRow(
    label: String,
    equity: Float,
    /** Difference vs best, 0 for best, negative otherwise. */
    diff: Float,
    /** Multiplier applied to the difference before rating its severity. */
    factor: Float,
    mine: Boolean = false,
    played: Boolean = false,
    /** Tag text for "mine". */
    mineLabel: String = "my answer",
    /** Render non-zero errors as a pill instead of flat text. */
    pill: Boolean = true,
) {
    // Negating diff makes a worse option's shortfall positive before scaling; for example, diff
    // -0.02 with factor 2 gives 0.04. It is computed even when no pill is drawn.
    val sev = XgRules.severity(-diff * factor)

    // Only the user's own row gets the faint rounded primary tint; other rows keep an unchanged
    // Modifier.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (mine) Modifier.background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
                    RoundedCornerShape(6.dp),
                ) else Modifier
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the label take all leftover width, which pushes the equity and error
        // columns to the right edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontWeight = if (mine) FontWeight.Bold else null,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Both tags may appear together, with the user's tag first.
        if (mine) Tag(mineLabel)
        if (played) Tag("played")

        Text(
            eq(equity),
            modifier = Modifier.width(MY_COL_WIDTH_DP.dp),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Reserve space for the pill column.
        Box(Modifier.width(76.dp), contentAlignment = Alignment.CenterEnd) {
            // Shortfalls under half a thousandth count as no error, so -0.0004 leaves the cell
            // blank while -0.001 shows it.
            if (diff < -0.0005f) {
                if (pill) {
                    ErrorPill(
                        text = errText(diff),
                        severity = sev,
                        style = MaterialTheme.typography.bodySmall,
                        mono = true,
                    )
                } else {
                    // The flat form uses a muted colour and ignores the severity.
                    Text(
                        errText(diff),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
