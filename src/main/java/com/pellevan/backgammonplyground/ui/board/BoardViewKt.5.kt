/*
 * Renders one frame of the backgammon board onto a Compose canvas. The layout is rebuilt from the
 * canvas size on each draw and published through shared state, so that other code can map screen
 * positions to points. Layers are painted in a fixed order, so later ones such as arrows and the
 * dragged checker cover earlier ones. A helper checks whether a point holds a lone opposing
 * checker, converting the point index to the opponent's side first.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.Player

// Draws the board canvas in layers: board, flags, checkers, arrows, highlights,
// labels, cube, pips, dice and the dragged checker.
private fun drawCanvas(
    canvas: DrawScope,
    mirrored: Boolean,
    colors: BoardColors,
    measurer: TextMeasurer,
    showNumbers: Boolean,
    flagged: Set<Int>,
    crawford: Boolean,
    dmp: Boolean,
    cubeOffered: Boolean,
    crawfordSign: Boolean,
    board: Board,
    dragPlayer: Int,
    lastCpuSteps: List<Int>,
    movable: Set<Int>,
    selected: Int?,
    destinations: Set<Int>,
    selectedCount: Int,
    pointLabels: Map<Int, PointLabel>,
    cube: CubeState,
    cubeAside: Boolean,
    pips: List<Int>?,
    dice: List<DiceView>,
    onRoll: Int?,
    arrows: List<MoveArrow>,
    arrowsAfter: Boolean,
    geometryState: MutableState<BoardGeometry>,
    dragFromState: MutableState<Int?>,
    lastCpuHits: Set<Int>,
    dragPosState: MutableState<Offset>,
) {
    val w = canvas.size.width
    val h = canvas.size.height
    // Because the geometry is recomputed on every draw, geometryState always holds the layout of
    // the most recently drawn frame.
    val g = BoardGeometry(w, h, mirrored)
    writeGeometry(geometryState, g)

    drawBoard(canvas, g, colors, measurer, showNumbers)
    drawFlags(canvas, g, flagged)
    // Short-scoring modes' status on the bar. During an offering turn
    // that space shows the decision cube instead, so defer.
    if ((crawford || dmp) && !cubeOffered && crawfordSign) {
        drawBarSign(canvas, g, measurer, if (crawford) "CRAWFORD" else "DMP")
    }

    // The drag origin is read from shared state and passed on. The dragged checker itself is
    // painted last, above every other layer.
    drawCheckers(canvas, g, colors, board, readDragFrom(dragFromState), measurer, dragPlayer)

    // The machine's previous move
    if (lastCpuSteps.isNotEmpty()) {
        // The machine's steps are drawn as player 1's arrows, split wherever a step hit a checker
        // listed in lastCpuHits.
        val moveArrows = arrowsFor(1, Move(lastCpuSteps), colors.lastMove)
        drawArrows(
            canvas, g, board, splitAtHits(moveArrows) { arrow, i -> hitsLastCpu(lastCpuHits, arrow, i) },
            postMove = true,
        )
    }

    drawHighlights(canvas, g, colors, board, movable, selected, destinations, dragPlayer, selectedCount)
    if (pointLabels.isNotEmpty()) drawPointLabels(canvas, g, colors, pointLabels, measurer)
    // The cube is hidden while Crawford or DMP is active, unless an offer is pending. This mirrors
    // the sign's deferral above.
    if (!(crawford || dmp) || cubeOffered) drawCube(canvas, g, colors, cube, cubeOffered, cubeAside, measurer)
    if (pips != null) drawPips(canvas, g, colors, pips, measurer)
    dice.forEach { drawDice(canvas, g, colors, it) }
    // No dice shown for the player on roll: draw blank ones for that player.
    if (onRoll != null && dice.none{ it.owner == onRoll }) {
        // Values of 0 and 0 stand for blank dice.
        drawDice(canvas, g, colors, DiceView(onRoll, listOf(0, 0)))
    }

    // Current move arrows, drawn over the dice
    val droneHit = if (arrowsAfter) ::arrowHitAt else hitsOn(board)
    // After a move, hits are found with arrowHitAt. Before it, they are tested against the current
    // board with hitsOn.
    drawArrows(canvas, g, board, splitAtHits(arrows, droneHit), postMove = arrowsAfter)

    readDragFrom(dragFromState)?.let {
        val pos = readDragPos(dragPosState)
        // The dragged checker is drawn 8% larger than the others. Player 0 gets the human colours
        // and any other value gets the cpu colours.
        if (dragPlayer == 0) checker(canvas, pos, g.radius * 1.08f, colors.human, colors.humanRim, colors.checkerStyle)
        else checker(canvas, pos, g.radius * 1.08f, colors.cpu, colors.cpuRim, colors.checkerStyle)
    }
}

/** True when point [p] lies on the board and holds a single checker of
 *  [a]'s opponent, counted from the opponent's side.
 */
private fun hitsOnPoint(board: Board, a: MoveArrow, p: Int): Boolean =
    (p in 0..23) && board.count(Player.other(a.player), 23 - p) == 1
