/*
 * Renders a bar of two chips that compare the played move with the engine's best, each with a
 * label, severity colour, suffix text and optional click handler. The stacked flag picks a
 * vertical column or a side-by-side row.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.Severity

/** Two chips: what you played vs the engine's best, with equity readouts. */
@Composable
fun PlayedBestBar(
    playedText: String,
    playedError: Float?,
    playedSeverity: Severity,
    bestText: String,
    bestEquity: Float?,
    modifier: Modifier = Modifier,
    stacked: Boolean = false,
    onPlayed: (() -> Unit)? = null,
    onBest: (() -> Unit)? = null,
) {
    // Errors of 0.0005 or less, or null, give no suffix; a larger error such as 0.012 is passed
    // negated, as errText(-0.012), and wrapped in parentheses.
    val playedSuffix = playedError?.let { if (it > 0.0005f) "(${errText(-it)})" else "" } ?: ""
    // A null equity leaves the best chip with no suffix.
    val bestSuffix = bestEquity?.let { eq(it) } ?: ""
    if (stacked) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BarChip(playedText, "PLAYED", severityColor(playedSeverity), playedSuffix,
                Modifier.fillMaxWidth(), onPlayed)
            // The best chip always takes the colour for Severity.NONE, whatever the played
            // severity is.
            BarChip(bestText, "BEST", severityColor(Severity.NONE), bestSuffix,
                Modifier.fillMaxWidth(), onBest)
        }
    } else {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both chips gives each half the row width after the 8dp gap.
            BarChip(playedText, "PLAYED", severityColor(playedSeverity), playedSuffix,
                Modifier.weight(1f), onPlayed)
            BarChip(bestText, "BEST", severityColor(Severity.NONE), bestSuffix,
                Modifier.weight(1f), onBest)
        }
    }
}
