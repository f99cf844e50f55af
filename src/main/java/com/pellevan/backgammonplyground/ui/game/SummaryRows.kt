/*
 * The rows of a summary table: a label with the player's value and the computer's beside it, and
 * the performance block built from two PerformanceTotals (ratings, error counts and luck).
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.ui.components.eq
import com.pellevan.backgammonplyground.ui.components.fmt

/** One table row: [label], then [you] and [computer] right-aligned; [header] styles it as the
 *  table's heading and [bold] sets the values in bold. */
@Composable
fun SummaryRow(label: String, you: String, computer: String, header: Boolean = false, bold: Boolean = false) {
    val style = if (header) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium
    val weight = if (header || bold) FontWeight.SemiBold else null
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = style, fontWeight = if (header) weight else null)
        Text(you, Modifier.width(84.dp), style = style, fontWeight = weight, textAlign = TextAlign.End)
        Text(computer, Modifier.width(84.dp), style = style, fontWeight = weight, textAlign = TextAlign.End)
    }
}

/** The performance rows of both sides: PR overall, for checker play and for the cube, the
 *  errors and blunders, and the luck of the rolls. A rating with no decisions shows "–". */
@Composable
fun PerformanceRows(you: PerformanceTotals, computer: PerformanceTotals) {
    fun pr(v: Double?) = v?.let { fmt(it, 1) } ?: "–"
    SummaryRow("PR", pr(you.pr), pr(computer.pr), bold = true)
    SummaryRow("Checker play PR", pr(you.checkerPr), pr(computer.checkerPr))
    SummaryRow("Cube PR", pr(you.cubePr), pr(computer.cubePr))
    fun errors(p: PerformanceTotals) = (p.checkerErrors + p.doubleErrors + p.takeErrors).toString()
    fun blunders(p: PerformanceTotals) = (p.checkerBlunders + p.doubleBlunders + p.takeBlunders).toString()
    SummaryRow("Errors", errors(you), errors(computer))
    SummaryRow("Blunders", blunders(you), blunders(computer))
    SummaryRow("Luck", eq(you.luck), eq(computer.luck))
    SummaryRow("Net luck", eq(you.luck - computer.luck), eq(computer.luck - you.luck))
}
