/*
 * Builds a muted caption for a saved blunder from its stored game entity and decision, and passes
 * the score part to ScoreText. Both layouts read the same fields but word them differently: the
 * stacked one always names the cube, while the single row adds it only when the value is above 1.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.pellevan.backgammonplyground.core.Opponent
import com.pellevan.backgammonplyground.data.SavedBlunder
import com.pellevan.backgammonplyground.ui.board.BoardColors

/**
 * The blunder's context: the format (match length or unlimited), the
 * opponent's level, the match score when it is a match, the Crawford and
 * cube state, and the date the game was played.
 *
 * Two layouts share the same content via [threeLines]:
 *  - **single-row** (`threeLines = false`): the summary, the score and the
 *    rest flow into one wrapping row of up to [maxLines] lines; the cube is
 *    only mentioned once it has been turned.
 *  - **three-line** (`threeLines = true`): the summary line, the score with
 *    Crawford/cube, and the date are stacked top-aligned in one column.
 */
@Composable
private fun BlunderContext(
    b: SavedBlunder,
    colors: BoardColors,
    style: TextStyle,
    maxLines: Int = Int.MAX_VALUE,
    threeLines: Boolean = false,
) {
    val e = b.entity
    val d = b.decision
    val level = Opponent.name(e.cpuLevel)
    if (threeLines) {
        val muted = MaterialTheme.colorScheme.onSurfaceVariant
        // A matchLength of 0 means unlimited play, so no score is passed. For example, 7 gives
        // "7-pt match" and d.score, while 0 gives "Unlimited" and null.
        val hasScore = e.matchLength != 0
        // Stacked top-aligned, one line each; the summary line ellipsizes
        // if it doesn't fit.
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                text = (if (e.opponent) "Opponent's · " else "") +
                    (if (hasScore) "${e.matchLength}-pt match" else "Unlimited") +
                    " vs $level",
                color = muted,
                style = style,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            // Unlike the single-row text, this line always shows the cube value, even 1. For
            // example, a Crawford game in a 5-pt match at cube 1 reads "Crawford · cube 1".
            com.pellevan.backgammonplyground.ui.components.ScoreText(
                prefix = "",
                score = if (hasScore) d.score else null,
                suffix = (if (hasScore && d.crawford) "Crawford · " else "") + "cube ${d.cube.value}",
                colors = colors,
                style = style,
                suffixColor = muted,
                suffixMaxLines = 1,
                matchLength = e.matchLength,
            )
            // playedAt goes to java.util.Date as epoch milliseconds and is formatted in the device
            // locale's medium date style.
            androidx.compose.material3.Text(
                text = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                    .format(java.util.Date(e.playedAt)),
                color = muted,
                style = style,
                maxLines = 1,
            )
        }
        // Returning here keeps the single-row ScoreText below from also being composed.
        return
    }
    val fmt = buildString {
        if (e.opponent) append("Opponent's · ")
        if (e.matchLength == 0) append("Unlimited") else append("${e.matchLength}-pt match")
    }
    val hasScore = e.matchLength != 0
    val suffix = buildString {
        if (hasScore && d.crawford) append(" Crawford")
        // For example, a cube value of 2 appends " · cube 2", and a value of 1 appends nothing.
        if (d.cube.value > 1) append(" · cube ${d.cube.value}")
        // This separator is always added before the date, so the suffix starts with " · " even
        // without Crawford or cube text.
        append(" · ")
        append(
            java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                .format(java.util.Date(e.playedAt)),
        )
    }
    // The prefix ends in " · " only when a score follows. For example, unlimited play reads
    // "Unlimited vs level" and then " · date" from the suffix.
    com.pellevan.backgammonplyground.ui.components.ScoreText(
        prefix = "$fmt vs $level" + if (hasScore) " · " else "",
        score = if (hasScore) d.score else null,
        suffix = suffix,
        colors = colors,
        style = style,
        suffixColor = MaterialTheme.colorScheme.onSurfaceVariant,
        suffixMaxLines = maxLines,
        matchLength = e.matchLength,
        name = (if (e.opponent) "Opponent's · " else "") + "vs $level · ",
    )
}
