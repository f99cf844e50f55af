/*
 * Draws a ranked list of checker-play candidates from a `CheckerAnalysis`, one row per candidate,
 * followed by a one-line footer summarising the analysis. Each row's equity loss against the best
 * candidate is scaled by `factor` and mapped to an `XgRules` severity, which then drives the
 * played row's fill and the error pill. Rows can carry several markers (tried, final, my answer,
 * played), can be clicked to select, and can be long-pressed to deepen. When `detailed` is set,
 * each row also gets a second line of odds for both sides.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules

/**
 * Row identity is always the candidate's index in `analysis.candidates`, so every index parameter
 * must refer to that original ranking, and the callbacks receive that same index.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CandidateList(
    board: Board,
    player: Int,
    analysis: CheckerAnalysis,
    factor: Float,
    highlightIndex: Int?,
    maxRows: Int = 6,
    selectedIndex: Int? = null,
    detailed: Boolean = false,
    moverColor: Color = Color.Unspecified,
    opponentColor: Color = Color.Unspecified,
    moverRim: Color = Color.Unspecified,
    opponentRim: Color = Color.Unspecified,
    onSelect: ((Int, Candidate) -> Unit)? = null,
    checkIndex: Int? = null,
    /** Label shown on the played/highlighted row. */
    playedLabel: String? = "you",
    /** Candidate indices already tried (Try mode) — always listed, marked as tried. */
    triedIndices: Set<Int> = emptySet(),
    /** The marked final answer (Try mode) — always listed, marked. */
    finalIndex: Int? = null,
    /** Long-press on a row deepens it in place; a plain click still selects it. */
    onDeepen: ((Int, Candidate) -> Unit)? = null,
) {
    // Every row's loss is measured against this value, and row 0 shows it as an absolute equity
    // rather than a loss.
    val best = analysis.bestEquity
    Column(Modifier.fillMaxWidth()) {
        // The top maxRows candidates plus any played, checked, tried or final one;
        // `.withIndex()` keeps the ranked position.
        val rows = analysis.candidates.withIndex().filter { (i, _) ->
            !(i >= maxRows && i != highlightIndex && i != checkIndex && i !in triedIndices && i != finalIndex)
        }
        // Starts as null so no divider is drawn above the first row.
        var prevDepth: Depth? = null
        // Example: with `maxRows` 6 and `highlightIndex` 9, the rows drawn are 0 to 5 and then 9,
        // and a depth divider can still fall between 5 and 9.
        rows.forEach { (i, c) ->
            // A divider where search depth changes between adjacent rows; the flag is
            // cleared so only the depth itself is compared.
            val depth = Depth.of(c.plies).copy(incomplete = false)
            if (prevDepth != null && depth != prevDepth) ShallowerBelow(depth)
            prevDepth = depth
            // Example: equity 0.250 against a best of 0.300 gives a drop of -0.050. With `factor`
            // 2, `severity` is asked about 0.100.
            val drop = c.equity - best
            val sev = XgRules.severity(-drop * factor)
            val played = i == highlightIndex
            // The selected tint takes precedence over the played fill when one row is both. Both
            // alphas depend on `dark()`.
            val rowBg = when {
                i == selectedIndex -> MaterialTheme.colorScheme.primary.copy(alpha = if (dark()) 0.55f else 0.38f)
                played             -> severityFill(sev).copy(alpha = if (dark()) 0.22f else 0.45f)
                else               -> Color.Transparent
            }
            // The played border and the selected border are applied independently, so a row that
            // is both gets both borders stacked.
            Column(
                Modifier.fillMaxWidth()
                    .background(rowBg, RoundedCornerShape(8.dp))
                    .then(if (played) Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(8.dp)) else Modifier)
                    .then(if (i == selectedIndex) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)) else Modifier)
                    .then(when {
                        // Long-press deepens; a plain click selects.
                        onDeepen != null -> Modifier.combinedClickable(
                            onLongClick = { onDeepen(i, c) },
                            onClick = { onSelect?.invoke(i, c) },
                        )
                        // Without `onDeepen`, only a plain click is wired. With neither callback,
                        // the row is not clickable at all.
                        onSelect != null -> Modifier.clickable { onSelect(i, c) }
                        else -> Modifier
                    })
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The rank is one-based and taken from the original index, so filtered rows
                    // leave visible gaps in the numbering, for example 6 followed by 10.
                    Text("${i + 1}", modifier = Modifier.width(22.dp), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The move text takes the remaining width and is cut to one line with an
                    // ellipsis, so the tags and pill to its right always fit.
                    Text(
                        MoveNotation.format(board, player, c.move), Modifier.weight(1f),
                        fontWeight = if (played) FontWeight.Bold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Tried in Try mode.
                    if (i in triedIndices) TryMarker("tried", Severity.INACCURACY)
                    // The marked final answer.
                    if (i == finalIndex) TryMarker("final", Severity.NONE)
                    // The candidate picked as the answer to check.
                    if (i == checkIndex) Tag("my answer")
                    // `playedLabel` may be null and is passed to `Tag` as it stands.
                    if (played) Tag(playedLabel)
                    // Only the top-ranked candidate shows its raw equity. Every other row shows
                    // its drop in parentheses, coloured by the severity computed above.
                    if (i == 0) Text(eq(c.equity), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
                    else ErrorPill("(${errText(drop)})", sev, mono = true)
                }
                if (detailed) {
                    // The odds line is computed only when `detailed` is set, so the compact list
                    // never reads `probs`.
                    val (me, them) = odds(c.probs)
                    FlowRow(
                        Modifier.padding(start = 22.dp, top = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The dot colours default to `Color.Unspecified`, which leaves the colour
                        // to the text style.
                        Text("⬤ $me", color = moverColor, style = MaterialTheme.typography.bodySmall)
                        Text("⬤ $them", color = opponentColor, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Pluralises on exactly one, so zero legal moves reads "0 legal moves". The ".xg" note is
        // added only for imported analyses.
        Text(
            "${analysis.legalMoves} legal move${if (analysis.legalMoves == 1) "" else "s"} · ${analysis.label}" +
                (if (analysis.imported) " (from the .xg file)" else "") + " · cubeful equity (EMG)",
            Modifier.padding(4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
