/*
 * Renders one probability list as a bar followed by one label row per side. The roller's row reads
 * entries 0 to 2, and the other side's row reads the complement of entry 0 plus entries 3 and 4,
 * so the list needs at least five entries.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.Pair

// Lays out the chance bar and the two colour-coded rows of probability labels beneath it.
@Composable
fun ChancesRows(
    probs: List<Float>,
    roller: Pair<Color, Color>,
    other: Pair<Color, Color>,
    modifier: Modifier = Modifier,
) {
    val labelStyle = MaterialTheme.typography.labelMedium
    // The caller's modifier comes first in the chain, with full width and top padding added after
    // it.
    Column(modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the first colour of each pair reaches the bar, and the second serves solely as the
        // checker rim in the rows below.
        ChancesBar(probs, roller.first, other.first)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            CheckerIcon(color = roller.first, rim = roller.second)
            Text(" ${pct(probs[0])}  G ${pct(probs[1])}  B ${pct(probs[2])}", maxLines = 1, style = labelStyle)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            CheckerIcon(color = other.first, rim = other.second)
            // The other side's first figure is derived rather than read: with probs[0] = 0.62, pct
            // receives 1f - 0.62 = 0.38.
            Text(" ${pct(1f - probs[0])}  G ${pct(probs[3])}  B ${pct(probs[4])}", maxLines = 1, style = labelStyle)
        }
    }
}
