/*
 * Builds score and chance visuals for analysis views in Compose. ScoreText puts two inline
 * placeholders keyed "you" and "them" into an annotated string, then maps those keys to icons in
 * the board's human and CPU colours. A composition local chooses between raw scores and "N-away"
 * counts. chanceShades derives a three-colour palette from one base colour.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.pellevan.backgammonplyground.ui.board.BoardColors

// When true, ScoreText shows match scores as "N-away" instead of the raw score.
private val LocalScoreAway: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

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
