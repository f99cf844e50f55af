/*
 * Builds display text for analysis: a small one-line label composable, and a formatter that turns
 * a five-value probability list into mover and opponent odds strings.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
