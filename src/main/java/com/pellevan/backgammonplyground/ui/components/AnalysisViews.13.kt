/*
 * Helpers for the analysis screens that turn decision data into text and small Compose pieces.
 * Candidate actions become readable labels, and decision records pick which cube value to show. A
 * label-and-value row, a severity marker and checker-face icons for score text and odds chips
 * build the visual parts from the shared pill, chip and board drawing code. None of these
 * functions keep state, so they can be called in any order.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.MoveNotation
import com.pellevan.backgammonplyground.core.Severity
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.ui.board.BoardDrawing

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
    d.kind.isResponse() -> d.cube to true
    // Example: a recorded cube of 4 on a raccoon decision is shown as 8, and copy keeps the cube's
    // other fields.
    d.kind.isRaccoonDecision() -> d.cube.copy(value = d.cube.value * 2) to true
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

/** Inline checker-face icon, one em square, for the score text. */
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
