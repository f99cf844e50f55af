/*
 * Turns a move's steps into drawable arrows and places them on the board canvas. arrowsFor chains
 * steps into arrows, splitAtHits (given a predicate such as hitsOn) cuts them wherever a via point
 * is a hit, and layoutArrows turns the result into screen start, end and bend, asking arrowEnd for
 * each endpoint. layoutArrows groups arrows by color, so each move's arrows must share one color
 * that no other move uses. drawPips stands apart and labels each player's pip count on the bar.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.Step

import kotlin.math.sign

/**
 * Splits each arrow at the via points where [hit] holds, so every piece ends at a cut. Each piece
 * keeps the via points that lie strictly between its own ends.
 */
fun splitAtHits(arrows: List<MoveArrow>, hit: (MoveArrow, Int) -> Boolean): List<MoveArrow> =
    arrows.flatMap { a ->
        val cuts = a.via.filter { hit(a, it) }
        // An arrow with no hit passes through unchanged, as the same object.
        if (cuts.isEmpty()) return@flatMap listOf(a)
        // Example: from 20 via [17, 14] to 11 with a hit at 14 gives ends [20, 14, 11] and pieces
        // 20→14 via [17] and 14→11 via [].
        val ends = listOf(a.from) + cuts + a.to
        ends.zipWithNext().map { (f, t) -> MoveArrow(a.player, f, t, a.color, a.via.filter { it in (t + 1)..<f }) }
    }

/**
 * Adapts Board.hits to the predicate shape splitAtHits expects, bound to one board.
 */
fun hitsOn(board: Board): (MoveArrow, Int) -> Boolean = { a, p -> board.hits(a, p) }

/**
 * Joins the steps of [move] into chains, each drawn as one arrow from its first origin to its last
 * landing, with the points in between kept as via. Steps are taken highest origin first.
 */
fun arrowsFor(player: Int, move: Move, color: Color): List<MoveArrow> {
    // Example: steps 8→5 and 13→8 sort to [13→8, 8→5] and chain into one arrow 13→5 via [8]; equal
    // origins take the higher landing first.
    val remaining = move.steps.sortedWith(compareByDescending<Step> { it.from }.thenByDescending { it.to }).toMutableList()
    val out = mutableListOf<MoveArrow>()
    while (remaining.isNotEmpty()) {
        // Each outer pass starts a new chain at the highest remaining origin and consumes every
        // step it links.
        var cur = remaining.removeAt(0)
        val from = cur.from
        val via = mutableListOf<Int>()
        while (cur.to != -1) {                  // a step bearing off ends the chain
            // The first match in the sorted list is the step from this point with the highest
            // landing.
            val i = remaining.indexOfFirst { it.from == cur.to }
            if (i < 0) break
            via += cur.to
            cur = remaining.removeAt(i)
        }
        // A step that nothing continues becomes its own arrow with empty via.
        out += MoveArrow(player, from, cur.to, color, via)
    }
    return out
}

/** Draws each player's pip count centered on the bar, on that player's half of the board. */
private fun DrawScope.drawPips(g: BoardGeometry, c: BoardColors, pips: List<Int>, measurer: TextMeasurer) {
    val style = TextStyle(color = c.label, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    for (player in 0..1) {
        val text = measurer.measure(pips[player].toString(), style)
        // Player 0's count is centred at 83% of the height, the other player's at 17%.
        val y = if (player == 0) size.height * 0.83f - text.size.height / 2
                else size.height * 0.17f - text.size.height / 2
        drawText(text, topLeft = Offset(g.barCenterX - text.size.width / 2f, y))
    }
}

/**
 * Screen point where an arrow of [player] starts ([source]) or ends at [index]: the tray for -1,
 * the bar for 24, otherwise a checker slot on that point. [used] counts the arrows already attached
 * there, so they fan out along the stack. [postMove] tells whether [board] already shows the move
 * played.
 */
private fun DrawScope.arrowEnd(
    g: BoardGeometry,
    board: Board,
    player: Int,
    index: Int,
    source: Boolean,
    postMove: Boolean,
    used: Int,
): Offset = when (index) {
    -1 -> {
        // Player 0's tray arrows stack upward from 78% of the height and the other player's
        // downward from 22%, one radius per arrow already there.
        val y = if (player == 0) size.height * 0.78f - used * g.radius else size.height * 0.22f + used * g.radius
        Offset(g.trayLeft + g.trayW / 2, y)
    }
    24 -> g.barCenter(player, used)
    else -> {
        // The top player's points run the other way on screen.
        val humanIdx = if (player == 0) index else 23 - index
        // Whether this count includes the moving checker depends on postMove, which the four cases
        // below account for.
        val count = board.count(player, index)
        val stack = when {
            // Leaving a point that still holds the moving checker: start at its top.
            source && !postMove -> count - 1 - used
            // Leaving a point the checker has already left: start just above the rest.
            source -> count + used
            // Landing on a point that does not hold the checker yet: aim just above the stack.
            !postMove -> count + used
            // Landing on a point that already holds the checker: aim at its top.
            else -> count - 1 - used
        }.coerceIn(0, 4)
        g.checkerCenter(humanIdx, stack)
    }
}

/**
 * Computes start, end and bend of each arrow. Arrows are grouped by color, one group per move;
 * within a move, arrows leaving or reaching the same point take successive checker slots. Arrows
 * of different moves that share both ends, or share one end while running parallel, are bent to
 * opposite sides.
 */
private fun DrawScope.layoutArrows(
    g: BoardGeometry,
    board: Board,
    arrows: List<MoveArrow>,
    postMove: Boolean,
): List<ArrowLayout> {
    val out = mutableListOf<ArrowLayout>()
    // Endpoints closer than 0.8 radius count as the same point when comparing arrows.
    val near = g.radius * 0.8f
    // The group index becomes the move number, so moves with the same color merge into one group.
    arrows.groupBy { it.color }.values.forEachIndexed { move, group ->
        val leaving = HashMap<Int, Int>()
        val arriving = HashMap<Int, Int>()
        for (a in group) {
            val start = arrowEnd(g, board, a.player, a.from, true, postMove, leaving.getOrDefault(a.from, 0))
            val end = arrowEnd(g, board, a.player, a.to, false, postMove, arriving.getOrDefault(a.to, 0))
            // Counters advance after both ends are computed, so the first arrow at a point gets
            // offset 0; skipped short arrows still advance them.
            leaving.merge(a.from, 1, Int::plus)
            arriving.merge(a.to, 1, Int::plus)
            val len = (end - start).getDistance()
            if (len < 1f) continue            // too short to draw
            val l = ArrowLayout(a, move, start, end, 0f)
            // Away from the board's vertical middle, bend toward the middle.
            val mid = (start + end) / 2f
            val normal = Offset(-l.dir.y, l.dir.x)
            val towardMiddle = size.height / 2 - mid.y
            // Within one radius of the middle, the bend side defaults to 1.
            val side = if (kotlin.math.abs(towardMiddle) > g.radius) if (normal.y * towardMiddle < 0) -1f else 1f else 1f
            // Example: a 300-pixel arrow with radius 20 bends by min(36, 32) = 32.
            var bend = side * minOf(len * 0.12f, g.radius * 1.6f)
            for (o in out) {
                if (o.move == move) continue
                val sameStart = (o.start - start).getDistance() < near
                val sameEnd = (o.end - end).getDistance() < near
                val parallel = o.dir.x * l.dir.x + o.dir.y * l.dir.y > 0.9f
                if (!(sameStart && sameEnd || (sameStart || sameEnd) && parallel)) continue
                // The clashing pair gets equal bends of at least 0.7 radius on opposite sides; the
                // earlier arrow keeps its side, or takes +1 if straight, and its stored bend is
                // rewritten here.
                val magnitude = maxOf(kotlin.math.abs(bend), kotlin.math.abs(o.bend), g.radius * 0.7f)
                val oSide = if (o.bend == 0f) 1f else o.bend.sign
                o.bend = oSide * magnitude
                bend = -oSide * magnitude
            }
            l.bend = bend
            out += l
        }
    }
    return out
}
