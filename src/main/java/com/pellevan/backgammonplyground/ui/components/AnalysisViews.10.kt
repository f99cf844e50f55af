/*
 * Draws a labelled value chip and turns a cube evaluation into a short text label for the best
 * cube action. BarChip is pure layout and is tappable only when given a handler. bestCubeLabel
 * checks the decision kind first (raccoon, then response) and falls back to a full
 * double/no-double verdict.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.core.CubeEval
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionMath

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
