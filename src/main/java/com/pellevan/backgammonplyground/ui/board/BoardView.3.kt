/*
 * Draws move arrows onto a board canvas and derives which player is on roll for study records.
 * drawArrows takes the placed arrows from layoutArrows and renders each one as a quadratic curve.
 * Each arrow has a dark underlay, a coloured shaft, a triangular head aligned to the curve's end
 * tangent and a dot at its origin. The postMove flag makes every arrow thinner and shorter-headed.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.StudyPosition
import kotlin.ranges.coerceAtLeast

private fun DrawScope.drawArrows(g: BoardGeometry, board: Board, arrows: List<MoveArrow>, postMove: Boolean) {
    // With a radius of 20, the shaft is 2.8 wide after a move and 4 wide before one, and the head
    // is 11 or 15 long.
    val lineW = g.radius * if (postMove) 0.14f else 0.20f
    val headLen = g.radius * if (postMove) 0.55f else 0.75f
    for (l in layoutArrows(g, board, arrows, postMove)) {
        val start = l.start
        val end = l.end
        // Perpendicular to the travel axis; the shaft bows along it by the lane's bend.
        val normal = Offset(-l.dir.y, l.dir.x)
        // A quadratic curve's midpoint lies halfway to its control point, so doubling the bend
        // puts the shaft's middle one bend off the chord. A bend of 0 draws a straight arrow.
        val control = (start + end) / 2f + normal * (l.bend * 2f)
        // The head follows the curve's tangent at the tip, not the straight chord.
        val tangent = (end - control).let { it / it.getDistance().coerceAtLeast(1f) }
        val tangentNormal = Offset(-tangent.y, tangent.x)
        // The shaft stops short of `end` so its round cap stays hidden under the head.
        val shaftEnd = end - tangent * (headLen * 0.8f)
        val shaft = Path().apply {
            moveTo(start.x, start.y)
            quadraticTo(control.x, control.y, shaftEnd.x, shaftEnd.y)
        }
        // This wider, translucent black stroke is drawn first so that a 2-pixel outline shows on
        // each side of the coloured shaft.
        drawPath(shaft, Color.Black.copy(alpha = 0.55f),
            style = Stroke(width = lineW + 4f, cap = StrokeCap.Round))
        drawPath(shaft, l.arrow.color,
            style = Stroke(width = lineW, cap = StrokeCap.Round))
        // Filled triangular head with a dark outline.
        val tip = Path().apply {
            moveTo(end.x, end.y)
            lineTo(end.x - tangent.x * headLen + tangentNormal.x * headLen * 0.55f,
                end.y - tangent.y * headLen + tangentNormal.y * headLen * 0.55f)
            lineTo(end.x - tangent.x * headLen - tangentNormal.x * headLen * 0.55f,
                end.y - tangent.y * headLen - tangentNormal.y * headLen * 0.55f)
            close()
        }
        drawPath(tip, Color.Black.copy(alpha = 0.55f), style = Stroke(width = 4f))
        drawPath(tip, l.arrow.color)
        // The dot is sized to the shaft width so that the move's origin stays visible under
        // overlapping arrows.
        drawCircle(l.arrow.color, radius = lineW * 0.9f, center = start)
    }
}

/** 1 when the position was doubled, 0 otherwise. */
val StudyPosition.roller: Int
    get() = if (doubled) 1 else 0

/** The player on roll: the opponent of the deciding player for response decisions. */
val DecisionRecord.roller: Int
    get() = if (kind.isResponse) Player.other(player) else player
