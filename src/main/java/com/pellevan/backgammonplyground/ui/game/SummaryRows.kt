/*
 * The rows of a game or match summary table: a label, then one column for you and one for the
 * computer. SummaryRow draws a single row; PerformanceRows draws the figures of two
 * PerformanceTotals under each other: the error rates, the decisions, errors and blunders, and the
 * luck of each side's rolls.
 */
package com.pellevan.backgammonplyground.ui.game

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.PerformanceTotals
import com.pellevan.backgammonplyground.ui.components.eq
import com.pellevan.backgammonplyground.ui.components.fmt

/**
 * One row: [label] with your value and the computer's. A [header] row heads the columns; a
 * [strong] row sets its values in bold.
 */
@Composable
fun SummaryRow(label: String, you: String, cpu: String, header: Boolean, strong: Boolean) {
    val style = if (header) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium
    val weight = if (header || strong) FontWeight.SemiBold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label, Modifier.weight(1.6f), style = style,
            fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(you, Modifier.weight(1f), style = style, fontWeight = weight, textAlign = TextAlign.End, maxLines = 1)
        Text(cpu, Modifier.weight(1f), style = style, fontWeight = weight, textAlign = TextAlign.End, maxLines = 1)
    }
}

/** Both sides' performance: error rates (PR), decisions, errors, blunders and luck. */
@Composable
fun PerformanceRows(human: PerformanceTotals, cpu: PerformanceTotals) {
    // A rating without decisions behind it is shown as a dash.
    fun pr(v: Double?) = v?.let { fmt(it, 1) } ?: "\u2013"
    SummaryRow("Error rate (PR)", pr(human.pr), pr(cpu.pr), false, true)
    SummaryRow("Checker play", pr(human.checkerPr), pr(cpu.checkerPr), false, false)
    SummaryRow("Cube decisions", pr(human.cubePr), pr(cpu.cubePr), false, false)
    SummaryRow("Decisions", "${human.decisions}", "${cpu.decisions}", false, false)
    SummaryRow(
        "Errors", "${human.checkerErrors + human.doubleErrors + human.takeErrors}",
        "${cpu.checkerErrors + cpu.doubleErrors + cpu.takeErrors}", false, false,
    )
    SummaryRow(
        "Blunders", "${human.checkerBlunders + human.doubleBlunders + human.takeBlunders}",
        "${cpu.checkerBlunders + cpu.doubleBlunders + cpu.takeBlunders}", false, false,
    )
    SummaryRow("Luck", eq(human.luck), eq(cpu.luck), false, false)
}
