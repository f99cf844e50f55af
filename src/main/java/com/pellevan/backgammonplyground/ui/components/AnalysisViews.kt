/*
 * Holds the app-wide display settings as composition locals with fixed defaults, plus helpers that
 * turn equity and error values into text. The helpers all format with the US locale, so the
 * decimal separator is a dot whatever the device language. SeverityBadge builds its label through
 * errText, which reads the active unit from LocalErrorUnit. Because of that, the badge and errText
 * work only inside composition, while err and errWithUnit take the unit as an argument and can be
 * called anywhere.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.CheckerAnalysis
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.core.XgRules
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.ui.board.BoardColors
import com.pellevan.backgammonplyground.ui.board.BoardDrawing
import com.pellevan.backgammonplyground.ui.theme.Quality
import com.pellevan.backgammonplyground.ui.theme.isDarkTheme

import java.util.Locale
import kotlin.Pair
import kotlin.math.max

/** The error unit the UI shows errors in. Equity (Eq) is the default. */
val LocalErrorUnit: ProvidableCompositionLocal<ErrorUnit> =
    staticCompositionLocalOf { ErrorUnit.EQ }

/**
 * Whether the cube-decision spread is shown; off by default, so the ± toggle and the spread note
 * appear only under a provider that supplies true.
 */
val LocalCubeSpread: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** Whether share text includes the chances; on by default. */
val LocalShareChances: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { true }

/** Whether the shared card is rendered in the dark theme; off by default. */
val LocalShareDark: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** Whether the score is shown as away score ("N-away" in ScoreText); off by default. */
val LocalScoreAway: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** The checker style boards render with; rimmed by default. */
val LocalCheckerStyle: ProvidableCompositionLocal<CheckerStyle> =
    staticCompositionLocalOf { CheckerStyle.RIMMED }

/**
 * Signed equity with three decimals: 0.05 gives "+0.050" and -0.1234 gives "-0.123".
 */
fun eq(v: Float): String = String.format(Locale.US, "%+.3f", v)

/**
 * Double overload with the same signed three-decimal output as the Float version.
 */
fun eq(v: Double): String = String.format(Locale.US, "%+.3f", v)

/** Format a 0..1 fraction as a percentage with one decimal. */
fun pct(v: Float): String = String.format(Locale.US, "%.1f%%", v * 100)

/** Format [v] with [digits] decimals. */
fun fmt(v: Double, digits: Int = 1): String =
    String.format(Locale.US, "%.${digits}f", v)

/** Signed error in the given unit: Eq with three decimals, mEq with one. */
fun err(v: Float, unit: ErrorUnit): String = when (unit) {
    // Eq delegates to eq, so the result shows an explicit sign and three decimals.
    ErrorUnit.EQ -> eq(v)
    // mEq scales by 1000 before rounding to one decimal, so -0.0123 gives "-12.3".
    ErrorUnit.MEQ -> String.format(Locale.US, "%+.1f", v * 1000f)
}

/**
 * Takes the unit from the nearest LocalErrorUnit provider, so the output follows whatever unit the
 * caller's composition supplies.
 */
@Composable fun errText(v: Float): String = err(v, LocalErrorUnit.current)

/** Unsigned error followed by its unit name (Eq / mEq). */
fun errWithUnit(v: Double, unit: ErrorUnit): String = when (unit) {
    // No forced plus sign, and four decimals: 0.01234 gives "0.0123 Eq".
    ErrorUnit.EQ -> String.format(Locale.US, "%.4f Eq", v)
    // Scales by 1000 with one decimal: 0.01234 gives "12.3 mEq".
    ErrorUnit.MEQ -> String.format(Locale.US, "%.1f mEq", v * 1000)
}

/** The "(×f in PR)" suffix, empty when the factor is 1. */
fun factorNote(factor: Float): String =
    if (factor == 1f) "" else " (×${fmt(factor.toDouble())} in PR)"

/** Severity colour for the current theme mode. */
@Composable fun severityColor(s: Severity): Color = Quality.color(s, isDarkTheme())

/** Compact severity badge. [error] is the recorded error, if any; the text is the
 *  severity label plus, when there's a number, its value in the active unit divided by
 *  [factor]. A severity of NONE reads "Best". */
@Composable fun SeverityBadge(severity: Severity, error: Float?, modifier: Modifier = Modifier, factor: Float = 1f) {
    // The error is negated and then divided by factor, so an error of 0.04 with factor 2 in mEq
    // reads "<label> -20.0 (×2.0 in PR)".
    val text = if (severity == Severity.NONE) "Best"
    else "${severity.label} ${error?.let { errText(-it / factor) + factorNote(factor) } ?: ""}"
    ErrorPill(text, severity, modifier, style = MaterialTheme.typography.labelLarge, bold = true)
}

@Composable private fun dark(): Boolean = isDarkTheme()

/** Severity colour from the dark palette, usable outside composition. */
fun severityFill(s: Severity): Color =
    Quality.color(s, true)

/*
 * Two small composables for analysis views: a capsule label tinted by a move's severity, and a
 * miniature checker. ErrorPill picks its fill alpha and text colour from the result of dark().
 * CheckerIcon reads the checker style from LocalCheckerStyle, which a caller can provide higher in
 * the tree. It then hands the drawing to drawCheckerIcon.
 */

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
        // The icon hands its colours and style to the shared checker drawing.
        drawCheckerIcon(color, rimColor, style)
    }
}

/*
 * Builds score and chance visuals for analysis views in Compose. ScoreText puts two inline
 * placeholders keyed "you" and "them" into an annotated string, then maps those keys to icons in
 * the board's human and CPU colours. A composition local chooses between raw scores and "N-away"
 * counts. chanceShades derives a three-colour palette from one base colour.
 */

/** A Text showing [before], the score between two inline markers drawn in the player
 *  colours, and [after].
 *
 *  When LocalScoreAway is set, [score] is non-null and [matchLength] is positive, each
 *  score is shown as "N-away" (match length minus the score) and [awayBefore] is used
 *  in place of [before]. When [score] is null, only [before] and [after] are shown. */
@Composable
fun ScoreText(
    before: String, score: List<Int>?, after: String,
    colors: BoardColors,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    matchLength: Int = 0,
    awayBefore: String = ""
) {
    // All three must hold. When score is null, before is shown even if the local is set.
    val away = LocalScoreAway.current && score != null && matchLength > 0
    val text = buildAnnotatedString {
        append(if (away) awayBefore else before)
        if (score != null) {
            // The key must match an inlineContent entry below. The "●" is alternate text for the
            // placeholder.
            appendInlineContent("you", "●")
            // Reads score[0] and score[1], so score needs at least two entries. With matchLength 7
            // and score [3, 5] this gives " 4-away, 2-away ".
            if (away) append(
                " ${matchLength - score[0]}-away, ${matchLength - score[1]}-away ")
            else append(" ${score[0]}–${score[1]} ")
            appendInlineContent("them", "●")
        }
        append(after)
    }
    Text(
        text = text, modifier = modifier, style = style, color = color,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis,
        inlineContent = mapOf(
            "you" to scoreTextIcon(colors.human, colors.humanRim),
            "them" to scoreTextIcon(colors.cpu, colors.cpuRim)
        )
    )
}

// [c] followed by two shades of it, each c lerped part of the way toward black
// (when c is light) or toward white (otherwise).
fun chanceShades(c: Color): List<Color> {
    // Luminance above 0.65 counts as light and is darkened. White shades toward black.
    val toward = if (c.luminance() > 0.65f) Color.Black else Color.White
    // For pure black, the shades are black lerped 30% and 58% toward white.
    val (a, b) = if (toward == Color.Black) 0.22f to 0.45f else 0.30f to 0.58f
    return listOf(c, lerp(c, toward, a), lerp(c, toward, b))
}

/*
 * Draws a thin rounded bar that splits one position's outcome probabilities into a winning side
 * and a losing side. Each side has up to three shaded parts: plain, gammon and backgammon results.
 * Part widths are Row weights, so they stay proportional to the probabilities, with a fixed gap
 * between the sides.
 */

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

/*
 * Renders one probability list as a bar followed by one label row per side. The roller's row reads
 * entries 0 to 2, and the other side's row reads the complement of entry 0 plus entries 3 and 4,
 * so the list needs at least five entries.
 */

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

/*
 * Builds display text for analysis: a small one-line label composable, and a formatter that turns
 * a five-value probability list into mover and opponent odds strings.
 */

/** Small single-line label in the variant surface colour. */
@Composable
private fun Tag(text: String) = Text(
    text + "  ",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    maxLines = 1,
    style = MaterialTheme.typography.labelSmall
)

/** Returns (mover odds, opponent odds) as formatted strings. */
fun odds(probs: List<Float>): Pair<String, String> {
    // probs needs at least five entries: 0 to 2 are the mover's win, gammon and backgammon
    // chances, and 3 to 4 are the opponent's gammon and backgammon.
    val moverW = probs[0]
    val moverG = probs[1]
    val moverBg = probs[2]
    // The opponent's win chance is the complement of the mover's, so 0.6 gives 0.4.
    val oppW = 1f - probs[0]
    val oppG = probs[3]
    val oppBg = probs[4]
    val mover = "${pct(moverW)} (G ${pct(moverG)} B ${pct(moverBg)})"
    val opp = "${pct(oppW)} (G ${pct(oppG)} B ${pct(oppBg)})"
    return mover to opp
}

/*
 * Draws a ranked list of checker-play candidates from a `CheckerAnalysis`, one row per candidate,
 * followed by a one-line footer summarising the analysis. Each row's equity loss against the best
 * candidate is scaled by `factor` and mapped to an `XgRules` severity, which then drives the
 * played row's fill and the error pill. Rows can carry several markers (tried, final, my answer,
 * played), can be clicked to select, and can be long-pressed to deepen. When `detailed` is set,
 * each row also gets a second line of odds for both sides.
 */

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
                    // A null `playedLabel` leaves the played row without a tag.
                    if (played && playedLabel != null) Tag(playedLabel)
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

/*
 * Composables for analysis views: a divider row that marks where results fall back to a shallower
 * depth, and a chip that pairs a CheckerIcon with a label. Both use the small label style in
 * onSurfaceVariant colour.
 */

/** Divider row labelled "Only n-ply below this line", n being the plies of the plain depth. */
@Composable
private fun ShallowerBelow(depth: Depth) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 12dp stub puts the label near the start of the row rather than centring it.
        HorizontalDivider(Modifier.width(12.dp))
        // With depth.plain.plies = 2 this reads " Only 2-ply below this line ". The padding spaces
        // keep the text off both dividers.
        Text(
            " Only ${depth.plain.plies}-ply below this line ",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        // weight(1f) gives this divider all remaining width, so the line reaches the row's end
        // whatever the label length.
        HorizontalDivider(Modifier.weight(1f))
    }
}

/**
 * Shows CheckerIcon with the given fill and rim colours, followed by the text.
 */
@Composable
private fun OddsChip(color: Color, rim: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CheckerIcon(color, rim = rim)
        // The leading space keeps the text from touching the icon.
        Text(" $text", color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall)
    }
}

/*
 * Renders a bar of two chips that compare the played move with the engine's best, each with a
 * label, severity colour, suffix text and optional click handler. The stacked flag picks a
 * vertical column or a side-by-side row.
 */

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

/*
 * Draws a labelled value chip and turns a cube evaluation into a short text label for the best
 * cube action. BarChip is pure layout and is tappable only when given a handler. bestCubeLabel
 * checks the decision kind first (raccoon, then response) and falls back to a full
 * double/no-double verdict.
 */

/**
 * A small chip: a tag row with a coloured dot above a rounded box that shows
 * [text] and [value]. The box is clickable only when [onClick] is given.
 */
@Composable
private fun BarChip(
    text: String, tag: String, dot: Color, value: String,
    modifier: Modifier, onClick: (() -> Unit)?,
) {
    Column(modifier) {
        Row(
            Modifier.padding(start = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(7.dp).background(dot, CircleShape))
            Spacer(Modifier.width(4.dp))
            Text(
                tag,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The clickable modifier sits after the background and before the padding, so the whole
        // rounded box, padding included, reacts to taps.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(10.dp))
                .let { if (onClick != null) it.clickable(onClick = onClick) else it }
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            // Text on the left, value on the right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the label all the width the value does not use, so the bold
                // value keeps its natural width at the right edge.
                Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Returns the best cube-ish decision label - the basic answer plus a short qualifier:
 *
 *   cube decision:  "Double, take" / "Double, pass" / "Double, beaver" /
 *                   "No double, take" / "No double, beaver" / "Too good to double, pass".
 *   response:       "Take" / "Beaver" / "Pass".
 *   raccoon:        "Play on" / "Raccoon".
 *   no cube:        "Cube not available".
 */
fun bestCubeLabel(eval: CubeEval, kind: DecisionKind?, beavers: Boolean = false): String {
    // Raccoon decisions return before any beaver logic, so the beavers flag never affects them; a
    // positive doubleTake gives "Raccoon".
    if (kind?.isRaccoonDecision == true) {
        val dt = eval.doubleTake
        return if (4 * dt > 2 * dt) "Raccoon" else "Play on"
    }
    // A beaver is offered only when beavers are enabled and doubleTake is negative; for example,
    // -0.1 with beavers on gives "Beaver" or "Double, beaver".
    val beaver = beavers && eval.doubleTake < 0f
    if (kind?.isResponse == true) {
        // A tie between doubleTake and doublePass counts as a take.
        return if (beaver) "Beaver" else if (eval.doubleTake <= eval.doublePass) "Take" else "Pass"
    }
    // This is computed before the availability check, but it is read only when the cube is
    // available.
    val bestDouble = DecisionMath.afterDouble(eval, beavers)
    return when {
        !eval.cubeAvailable -> "Cube not available"
        // The comparison is strict, so a bestDouble equal to noDouble (0.5 against 0.5) falls
        // through to the no-double answers.
        bestDouble > eval.noDouble -> when {
            beaver -> "Double, beaver"
            eval.doubleTake <= eval.doublePass -> "Double, take"
            else -> "Double, pass"
        }
        // Here doubling does not beat no double, yet the opponent would pass, so holding the cube
        // is best.
        eval.doubleTake > eval.doublePass -> "Too good to double, pass"
        beaver -> "No double, beaver"
        else -> "No double, take"
    }
}

/*
 * Renders a cube-decision equity table in Compose, choosing one of three layouts from the decision
 * kind: raccoon, answer to a double, or the doubler's own choice. Each branch works out the equity
 * of every option, subtracts the best one to get each row's loss, and passes rows to CubeRow with
 * flags for the user's choice and the played choice, and for whether to draw a pill. Below the
 * table it adds cubeless chances when at least five probabilities exist, plus an optional spread
 * note gated by a composition local.
 */

@Composable
fun CubeTable(
    eval: CubeEval,
    kind: DecisionKind?,
    factor: Float,
    beavers: Boolean = false,
    mine: DecisionKind? = null,
    played: DecisionKind? = null,
    colors: BoardColors? = null,
    rollerHuman: Boolean = true,
    mineAnswer: DecisionKind? = null,
    mineLabel: String? = "my answer",
    playedAnswer: DecisionKind? = null
) {
    // Falls back to the gray palette when no colors are passed; the human and cpu colour pairs are
    // used only by the chances rows.
    val c = colors ?: BoardColors.gray()
    val humanSupply = c.human to c.humanRim
    val cpuSupply = c.cpu to c.cpuRim
    Column(
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Raccoon branch: both options scale the double/take equity, by 2 to play on and by 4 to
        // raccoon. For example, with doubleTake -0.3, play on is -0.6 and raccoon is -1.2, so the
        // raccoon row shows a loss of -0.6. Raccoon is best only when doubleTake is above zero,
        // and a zero tie goes to play on.
        if (kind?.isRaccoonDecision == true) {
            val playOn = 2f * eval.doubleTake
            val raccoon = 4f * eval.doubleTake
            val best = maxOf(playOn, raccoon)
            CubeRow("Play on (cube 4\u00d7)", playOn, playOn - best, factor)
            CubeRow("Raccoon (cube 8\u00d7)", raccoon, raccoon - best, factor)
            Text(
                "Best: " + (if (raccoon > playOn) "Raccoon" else "Play on"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        } else if (kind?.isResponse == true) {
            // The third value is null unless beavering is allowed, so a missing beaver falls back
            // to take when the maximum is taken.
            val r = DecisionMath.responseEquities(eval, beavers || kind == DecisionKind.BEAVER)
            val take = r.first; val pass = r.second; val bea = r.third
            val optimal = maxOf(take, pass, bea ?: take)
            // A pill is drawn on every row when no take, pass or beaver answer is known; otherwise
            // only the matching row gets one.
            val expected = mine ?: played ?: kind
            val summary = expected
                ?.takeIf { it == DecisionKind.TAKE || it == DecisionKind.PASS || it == DecisionKind.BEAVER }
            CubeRow("Take", take, take - optimal, factor, mine = mine == DecisionKind.TAKE, played = played == DecisionKind.TAKE, mineLabel = mineLabel, pill = summary == null || summary == DecisionKind.TAKE)
            CubeRow("Pass", pass, pass - optimal, factor, mine = mine == DecisionKind.PASS, played = played == DecisionKind.PASS, mineLabel = mineLabel, pill = summary == null || summary == DecisionKind.PASS)
            if (bea != null) CubeRow(
                "Beaver", bea, bea - optimal, factor,
                mine = mine == DecisionKind.BEAVER, played = played == DecisionKind.BEAVER,
                mineLabel = mineLabel, pill = summary == null || summary == DecisionKind.BEAVER
            )
            // Beaver has to beat take strictly, and take wins a tie with pass.
            val best = when {
                bea != null && bea > take && bea >= pass -> "Beaver"
                take >= pass -> "Take"
                else -> "Pass"
            }
            Text(
                "Best: $best",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // A beaver counts only when beavers are enabled and double/take is below zero; its row
            // doubles that equity, so -0.1 gives -0.2.
            val beaverDouble = beavers && eval.doubleTake < 0f
            val beaverEq = if (beaverDouble) 2f * eval.doubleTake else null
            val dt = DecisionMath.afterDouble(eval, beavers)
            // With a beaver possible, the reference best is rebuilt from no double and the
            // beaver-aware after-double equity instead of eval.optimal.
            val optimal = if (beaverDouble) max(eval.noDouble, dt) else eval.optimal
            val tableBest = bestCubeLabel(eval, kind, beavers)
            val myDouble = mine == DecisionKind.DOUBLE
            // Answer row that follows a double: the given answer, else beaver or the better of take and pass.
            val summary = if (myDouble && mineAnswer == DecisionKind.TAKE) "Take"
                else if (myDouble && mineAnswer == DecisionKind.PASS) "Pass"
                else if (beaverDouble) "Beaver"
                else if (eval.doubleTake <= eval.doublePass) "Take" else "Pass"
            val playedDouble = played == DecisionKind.DOUBLE
            // The played answer falls back to the same computed answer as the user's double.
            val playedSummary = if (playedAnswer == DecisionKind.TAKE) "Take"
                else if (playedAnswer == DecisionKind.PASS) "Pass"
                else
                    summary
            // Picks which single outcome gets the pill, in priority order: the user's choice, then
            // the played choice, then the decision kind. A double maps to its answer label.
            val cubeMade = when {
                mine == DecisionKind.NO_DOUBLE -> "No double"
                mine == DecisionKind.DOUBLE -> summary
                played == DecisionKind.NO_DOUBLE -> "No double"
                played == DecisionKind.DOUBLE -> playedSummary
                kind == DecisionKind.NO_DOUBLE -> "No double"
                kind == DecisionKind.DOUBLE -> summary
                else -> null
            }
            val noPill = cubeMade == null || cubeMade == "No double"
            // The positional arguments are the user's and the played markers; no double is marked
            // directly from the choice.
            CubeRow("No double", eval.noDouble, eval.noDouble - optimal, factor, mine == DecisionKind.NO_DOUBLE, played == DecisionKind.NO_DOUBLE, mineLabel = mineLabel, pill = noPill)
            val takePill = cubeMade == null || cubeMade == "Take"
            // A double row is marked only when the chosen answer matches its label, so a double
            // answered with pass marks only the pass row.
            CubeRow("Double, take", eval.doubleTake, eval.doubleTake - optimal, factor, myDouble && summary == "Take", playedDouble && playedSummary == "Take", mineLabel = mineLabel, pill = takePill)
            val passPill = cubeMade == null || cubeMade == "Pass"
            CubeRow(
                "Double, pass", eval.doublePass, eval.doublePass - optimal, factor,
                myDouble && summary == "Pass", playedDouble && playedSummary == "Pass",
                mineLabel = mineLabel, pill = passPill
            )
            if (beaverEq != null) {
                val beavPill = cubeMade == null || cubeMade == "Beaver"
                CubeRow(
                    "Double, beaver", beaverEq, beaverEq - optimal, factor,
                    myDouble && summary == "Beaver", playedDouble && playedSummary == "Beaver",
                    mineLabel = mineLabel, pill = beavPill
                )
            }
            // This best label comes from bestCubeLabel, not from comparing the row equities
            // computed here.
            Text(
                "Best: $tableBest",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The roller's colours go first, so the chances read from the side that owns the cube
        // decision.
        if (eval.probs.size >= 5) {
            ChancesRows(eval.probs, if (rollerHuman) humanSupply else cpuSupply, if (rollerHuman) cpuSupply else humanSupply)
        }
        val spread = eval.spread?.takeIf { LocalCubeSpread.current }
        // Keyed on eval, so the spread note collapses again whenever a new evaluation is shown.
        val spreadShown = remember(eval) { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                eval.label + (if (eval.imported) " (from the .xg file)" else "") + " \u00b7 cubeless chances",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The ± toggle shows only when the evaluation carries a spread and the composition
            // local allows it.
            if (spread != null) Text(
                " \u00b1",
                modifier = Modifier
                    .clickable { spreadShown.value = !spreadShown.value }
                    .padding(horizontal = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Uses Locale.US so the spread always prints with a dot and three decimals, whatever the
        // device locale.
        if (spread != null && spreadShown.value) Text(
            "No double against Double/take: \u00b1 " + String.format(Locale.US, "%.3f", spread) +
                " (standard error of the played-out games). Closer than that is a toss-up.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/*
 * Renders one row of a cube-analysis table: a weighted label, optional "my answer" and "played"
 * tags, the equity in a fixed-width monospace column, and a reserved error column. The error shown
 * is the row's shortfall from the best option, drawn either as a pill carrying a severity from
 * XgRules or as plain muted text.
 */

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
    /** Tag text for "mine"; null shows no tag. */
    mineLabel: String? = "my answer",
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
        if (mine && mineLabel != null) Tag(mineLabel)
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

/*
 * Helpers for the analysis screens that turn decision data into text and small Compose pieces.
 * Candidate actions become readable labels, and decision records pick which cube value to show. A
 * label-and-value row, a severity marker and checker-face icons for score text and odds chips
 * build the visual parts from the shared pill, chip and board drawing code. None of these
 * functions keep state, so they can be called in any order.
 */

/**
 * Human description of a candidate ply: a cube action is named directly; a
 * checker play renders through the shared [MoveNotation] formatter, or "?" when
 * there is no move.
 */
fun describeAction(kind: DecisionKind, board: Board, player: Int, move: Move?): String = when (kind) {
    // Only this branch uses board and player; a null move falls through the elvis to "?".
    DecisionKind.CHECKER -> move?.let { MoveNotation.format(board, player, it) } ?: "?"
    DecisionKind.DOUBLE -> "Double"
    DecisionKind.NO_DOUBLE -> "No double (roll)"
    DecisionKind.TAKE -> "Take"
    DecisionKind.PASS -> "Pass"
    DecisionKind.BEAVER -> "Beaver"
    DecisionKind.RACCOON -> "Raccoon"
    // Cube-action labels are fixed strings and ignore board, player and move.
    DecisionKind.NO_RACCOON -> "No raccoon (play on)"
}

/**
 * The cube to show on a decision record, paired with a flag that is set for
 * response and raccoon decisions. Raccoon decisions show the cube at twice its
 * recorded value.
 */
fun decisionCube(d: DecisionRecord): Pair<CubeState, Boolean> = when {
    // The response branch is tested before the raccoon branch, so a kind matching both keeps the
    // recorded cube value.
    d.kind.isResponse -> d.cube to true
    // Example: a recorded cube of 4 on a raccoon decision is shown as 8, and copy keeps the cube's
    // other fields.
    d.kind.isRaccoonDecision -> d.cube.copy(value = d.cube.value * 2) to true
    else -> d.cube to false
}

/** A "label: value" row, with an optional value tint. */
@Composable
fun Labelled(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color = Color.Unspecified) {
    // The label takes all leftover width through weight, which pushes the value to the right edge
    // at its natural width.
    Row(modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The 8 dp gap keeps a long label from touching the value.
        Spacer(Modifier.width(8.dp))
        Text(value, color = valueColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The end padding of 6 dp separates the bold small marker from whatever follows it in the row.
 */
@Composable
private fun TryMarker(text: String, colour: Severity) =
    ErrorPill(text, colour, Modifier.padding(end = 6.dp), MaterialTheme.typography.labelSmall, bold = true)

/** Inline checker-face icon, one em square, for the score text; the alternate text is ignored. */
private fun scoreTextIcon(c: Color, rim: Color) = InlineTextContent(
    Placeholder(1.em, 1.em, PlaceholderVerticalAlign.TextCenter)
) { CheckerIcon(c, rim = rim) }

/** Checker-face shared by the score icons. */
private fun DrawScope.drawCheckerIcon(c: Color, rim: Color, style: CheckerStyle) =
    with(BoardDrawing) { checkerIcon(center, size.minDimension / 2f, c, rim, style) }

/** The odds chips of a candidate row: the mover's first, then the opponent's. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.candidateListContent(
    moverColor: Color,
    moverRim: Color,
    me: String,
    opponentColor: Color,
    opponentRim: Color,
    them: String,
) {
    // The mover's chip is emitted first, so in a narrow flow row the opponent's chip is the one
    // that wraps to the next line.
    OddsChip(moverColor, moverRim, me)
    OddsChip(opponentColor, opponentRim, them)
}

/*
 * Draws a one-line bar chip with a label and a monospace value. The chip measures both strings
 * off-screen against the box's maximum width, caches the largest label size that fits, then lays
 * the two texts out in a row.
 */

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
