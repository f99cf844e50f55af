/*
 * Draws a thin rounded bar that splits one position's outcome probabilities into a winning side
 * and a losing side. Each side has up to three shaded parts: plain, gammon and backgammon results.
 * Part widths are Row weights, so they stay proportional to the probabilities, with a fixed gap
 * between the sides.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Win parts run backgammon, gammon-only, plain, so plain wins sit beside the divider. For example,
 * win 0.6, gammon 0.2 and backgammon 0.05 give weights 0.05, 0.15 and 0.4.
 */
@Composable
fun ChancesBar(probs: List<Float>, left: Color, right: Color, modifier: Modifier = Modifier) {
    // probs: win, gW, bW, gL, bL (gammon shares include the backgammon shares)
    val win = probs[0]
    // Losing chance is the complement of win, so the two sides together always weigh 1.
    val lose = 1f - win
    val w = chanceShades(left)
    val l = chanceShades(right)
    // Segments too thin to see are skipped
    val segW = listOf(probs[2] to w[2], probs[1] - probs[2] to w[1], win - probs[1] to w[0]).filter { it.first > 0.0005f }
    // The threshold also keeps zero or negative weights out of Modifier.weight, which rejects
    // non-positive values.
    val segL = listOf(lose - probs[3] to l[0], probs[3] - probs[4] to l[1], probs[4] to l[2]).filter { it.first > 0.0005f }
    Row(
        modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        segW.forEach { (s, col) -> Box(Modifier.weight(s).fillMaxHeight().background(col)) }
        // The divider takes its fixed 2dp first, and the weighted parts share the remaining width.
        Box(Modifier.width(2.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surface))
        segL.forEach { (s, col) -> Box(Modifier.weight(s).fillMaxHeight().background(col)) }
    }
}
