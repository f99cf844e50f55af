/*
 * Draws a backgammon board on a Compose Canvas and, when callbacks are given, turns pointer input
 * into board actions. BoardView stacks one pointerInput block per supplied callback onto the
 * modifier, then passes every display parameter to drawCanvas. The drawing pass publishes a
 * BoardGeometry through a callback, and every gesture handler reads that geometry to hit-test
 * positions, so input is ignored until the board has been drawn once. Drag state lives in
 * remembered Compose state and is passed to drawCanvas, so each change to it redraws the canvas.
 */
@file:JvmName("BoardViewKt")

package com.pellevan.backgammonplyground.ui.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.Step
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.Settings

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sign
import kotlin.ranges.coerceAtLeast

private const val THUMBNAIL_WIDTH = 220
private const val THUMBNAIL_CUBE = 13
private const val THUMBNAIL_CUBE_TEXT = 8

/**
 * A backgammon board. Static by default; pass interaction callbacks to make it take input.
 * Every interactive feature is optional:
 *  - [onTap] — tap a point to report its hit-tested index.
 *  - [onDiceTap] — tap the human dice.
 *  - [onDrag] — drag a checker from one point to another; [movable] limits which points can
 *    start a drag.
 *  - [onRightClick] — right-click the board.
 *  - [onEditTap], [onEditSwipe] — setup editing: a tap reports (point, slot, bar player), a
 *    vertical swipe reports (point, steps, bar player).
 */
@Composable
fun BoardView(
    board: Board,
    modifier: Modifier = Modifier,
    colors: BoardColors = BoardColors.gray(),
    dice: List<DiceView> = emptyList(),
    cube: CubeState = CubeState(),
    cubeOffered: Boolean = false,
    cubeAside: Boolean = false,
    crawford: Boolean = false,
    crawfordSign: Boolean = true,
    dmp: Boolean = false,
    movable: Set<Int> = emptySet(),
    selected: Int? = null,
    selectedCount: Int = 1,
    destinations: Set<Int> = emptySet(),
    lastCpuSteps: List<Step> = emptyList(),
    lastCpuHits: Set<Int> = emptySet(),
    showNumbers: Boolean = true,
    pips: List<Int>? = null,
    arrows: List<MoveArrow> = emptyList(),
    arrowsAfter: Boolean = false,
    onTap: ((Int) -> Unit)? = null,
    onDiceTap: (() -> Unit)? = null,
    onDrag: ((from: Int, to: Int) -> Unit)? = null,
    onRoll: Int? = null,
    onRightClick: (() -> Unit)? = null,
    // Seat whose dice the [dice] views represent; used to target dice taps.
    dragPlayer: Int = 0,
    flagged: Set<Int> = emptySet(),
    mirrored: Boolean = false,
    pointLabels: Map<Int, PointLabel> = emptyMap(),
    onEditTap: ((Int, Int, Int) -> Unit)? = null,
    onEditSwipe: ((Int, Int, Int) -> Unit)? = null,
) {
    // Remembered across recompositions and handed to drawCanvas for drawing text.
    val measurer = rememberTextMeasurer()

    // Drag state and the board geometry, shared by the drawing and the gestures.
    var dragFrom by remember { mutableStateOf<Int?>(null) }
    // Start position plus every drag amount since, in canvas coordinates; only meaningful while
    // dragFrom is non-null.
    var dragPos by remember { mutableStateOf(Offset.Zero) }
    // Null until drawCanvas first reports it; each gesture handler returns early while it is null.
    var geometry by remember { mutableStateOf<BoardGeometry?>(null) }

    // Each enabled feature appends its own pointerInput here, so features left null add no input
    // handling at all.
    var mod = modifier
    // Edit mode: a tap reports the point, the slot and (on the bar) the player.
    if (onEditTap != null) {
        // Keyed on onEditTap, so passing a new lambda restarts the detector with it.
        mod = mod.pointerInput(onEditTap) {
            detectTapGestures { pos ->
                val g = geometry ?: return@detectTapGestures
                val hit = g.hitTest(pos) ?: return@detectTapGestures
                // A hit of -1 is dropped here, while the plain tap handler further down passes it
                // on to onTap.
                if (hit == -1) return@detectTapGestures
                // Point 24 is the bar: barSlotAt gives both the player and the slot from the tap
                // position.
                if (hit == 24) {
                    val (player, slot) = g.barSlotAt(pos)
                    onEditTap(24, slot, player)
                } else {
                    // Taps on ordinary points always report player 0.
                    onEditTap(hit, g.slotAt(hit, pos), 0)
                }
            }
        }
    }
    if (onEditSwipe != null) {
        val swipe by rememberUpdatedState(onEditSwipe)
        // Example with radius 10: one step is 16 px; a drag of 40 px along dir leaves carry 40, so
        // io is 2, swipe gets 2 and carry keeps 8.
        mod = mod.pointerInput(Unit) {
            // Keyed on Unit; the latest handler is read through rememberUpdatedState. Each full
            // step of vertical travel is one action, the leftover travel carries over.
            var target: Int? = null
            var barPlayer = 0
            // Sign applied to raw dy so travel is measured along the stack direction of the point
            // or bar side being swiped.
            var dir = 1f
            var carry = 0f
            detectVerticalDragGestures(
                onDragStart = { pos ->
                    val g = geometry
                    carry = 0f
                    val hit = g?.hitTest(pos)
                    if (g == null || hit == null || hit == -1) {
                        // A null target makes onVerticalDrag ignore the whole gesture until the
                        // next start.
                        target = null
                    } else if (hit == 24) {
                        target = 24
                        barPlayer = g.barSlotAt(pos).first
                        dir = g.barStackDirection(barPlayer)
                    } else {
                        target = hit
                        dir = g.stackDirection(hit)
                    }
                },
                onDragEnd = { target = null },
                onDragCancel = { target = null },
                onVerticalDrag = { change, dy ->
                    val t = target ?: return@detectVerticalDragGestures
                    val g = geometry ?: return@detectVerticalDragGestures
                    val step = g.radius * 1.6f
                    change.consume()
                    carry += dy * dir
                    val io = (carry / step).toInt()
                    if (io != 0) {
                        // toInt truncates toward zero, so a carry of -20 with a step of 16 gives
                        // io -1 and leaves -4, symmetric with the positive case.
                        carry -= io * step
                        swipe(t, io, barPlayer)
                    }
                },
            )
        }
    }
    if (onRightClick != null) {
        val right by rememberUpdatedState(onRightClick)
        // Reads raw pointer events and never consumes them, so every press with the secondary
        // button held calls the latest handler, and other detectors still see the event.
        mod = mod.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        right()
                    }
                }
            }
        }
    }
    if (onTap != null || onDiceTap != null) {
        // Restarted whenever either callback or dragPlayer changes, so the dice hit test uses the
        // current seat.
        mod = mod.pointerInput(onTap, onDiceTap, dragPlayer) {
            detectTapGestures { pos ->
                val g = geometry ?: return@detectTapGestures
                // The dice take priority over point taps.
                if (onDiceTap != null && g.hitsHumanDice(pos, dragPlayer)) { onDiceTap(); return@detectTapGestures }
                // Positions that hitTest maps to null are ignored; any other value, including -1,
                // goes to onTap.
                val point = g.hitTest(pos) ?: return@detectTapGestures
                onTap?.invoke(point)
            }
        }
    }
    if (onDrag != null) {
        // Keyed on movable so the detector restarts with the current set instead of the one it
        // captured.
        mod = mod.pointerInput(onDrag, movable) {
            detectDragGestures(
                onDragStart = { pos ->
                    val g = geometry
                    val p = g?.hitTest(pos)
                    if (p != null && p in movable) {
                        // A drag only starts tracking when it begins on a movable point; otherwise
                        // dragFrom stays null and later moves are ignored.
                        dragFrom = p; dragPos = pos
                    }
                },
                onDragEnd = {
                    val from = dragFrom
                    val g = geometry
                    val to = g?.hitTest(dragPos)
                    dragFrom = null
                    if (from != null && to != null && to != from) onDrag(from, to)
                },
                onDragCancel = { dragFrom = null },
                onDrag = { change, amount ->
                    if (dragFrom != null) { change.consume(); dragPos = dragPos + amount }
                },
            )
        }
    }

    // drawCanvas receives a setter for geometry, which keeps the gesture hit tests in step with the
    // layout that was actually drawn.
    Canvas(mod) {
        drawCanvas(mirrored, colors, measurer, showNumbers, flagged, crawford, dmp, cubeOffered,
            crawfordSign, board, dragPlayer, lastCpuSteps, movable, selected, destinations,
            selectedCount, pointLabels, cube, cubeAside, pips, dice, onRoll, arrows,
            arrowsAfter, { geometry = it }, dragFrom, lastCpuHits, dragPos)
    }
}

/*
 * Renders one frame of the backgammon board onto a Compose canvas. The layout is rebuilt from the
 * canvas size on each draw and published through shared state, so that other code can map screen
 * positions to points. Layers are painted in a fixed order, so later ones such as arrows and the
 * dragged checker cover earlier ones. A helper checks whether a point holds a lone opposing
 * checker, converting the point index to the opponent's side first.
 */

// Draws the board canvas in layers: board, flags, checkers, arrows, highlights,
// labels, cube, pips, dice and the dragged checker.
private fun DrawScope.drawCanvas(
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
    lastCpuSteps: List<Step>,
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
    publishGeometry: (BoardGeometry) -> Unit,
    dragFrom: Int?,
    lastCpuHits: Set<Int>,
    dragPos: Offset,
) {
    val w = size.width
    val h = size.height
    // Because the geometry is recomputed on every draw, the published geometry is always the
    // layout of the most recently drawn frame.
    val g = BoardGeometry(w, h, mirrored)
    publishGeometry(g)

    drawBoard(g, colors, measurer, showNumbers)
    drawFlags(g, flagged)
    // Short-scoring modes' status on the bar. During an offering turn
    // that space shows the decision cube instead, so defer.
    if ((crawford || dmp) && !cubeOffered && crawfordSign) {
        drawBarSign(g, measurer, if (crawford) "CRAWFORD" else "DMP")
    }

    // The drag origin is read from shared state and passed on. The dragged checker itself is
    // painted last, above every other layer.
    drawCheckers(g, colors, board, dragFrom, measurer, dragPlayer)

    // The machine's previous move
    if (lastCpuSteps.isNotEmpty()) {
        // The machine's steps are drawn as player 1's arrows, split wherever a step hit a checker
        // listed in lastCpuHits.
        val moveArrows = arrowsFor(1, Move(lastCpuSteps), colors.lastMove)
        drawArrows(
            g, board, splitAtHits(moveArrows) { _, i -> i in lastCpuHits },
            postMove = true,
        )
    }

    drawHighlights(g, colors, board, movable, selected, destinations, dragPlayer, selectedCount)
    if (pointLabels.isNotEmpty()) drawPointLabels(g, colors, pointLabels, measurer)
    // The cube is hidden while Crawford or DMP is active, unless an offer is pending. This mirrors
    // the sign's deferral above.
    if (!(crawford || dmp) || cubeOffered) drawCube(g, colors, cube, cubeOffered, cubeAside, measurer)
    if (pips != null) drawPips(g, colors, pips, measurer)
    dice.forEach { drawDice(g, colors, it) }
    // No dice shown for the player on roll: draw blank ones for that player.
    if (onRoll != null && dice.none{ it.owner == onRoll }) {
        // Values of 0 and 0 stand for blank dice.
        drawDice(g, colors, DiceView(onRoll, listOf(0, 0)))
    }

    // Current move arrows, drawn over the dice
    val hit: (MoveArrow, Int) -> Boolean = if (arrowsAfter) { _, _ -> false } else hitsOn(board)
    // After a move the hit checkers have already left their points, so the board shows no hits
    // and the arrows stay whole. Before it, hits are tested against the current board with hitsOn.
    drawArrows(g, board, splitAtHits(arrows, hit), postMove = arrowsAfter)

    dragFrom?.let {
        val pos = dragPos
        // The dragged checker is drawn 8% larger than the others. Player 0 gets the human colours
        // and any other value gets the cpu colours.
        if (dragPlayer == 0) checker(pos, g.radius * 1.08f, colors.human, colors.humanRim, colors.checkerStyle)
        else checker(pos, g.radius * 1.08f, colors.cpu, colors.cpuRim, colors.checkerStyle)
    }
}

/** True when point [p] lies on the board and holds a single checker of
 *  [a]'s opponent, counted from the opponent's side.
 */
private fun hitsOnPoint(board: Board, a: MoveArrow, p: Int): Boolean =
    (p in 0..23) && board.count(Player.other(a.player), 23 - p) == 1

/*
 * Paints the backgammon board and per-point label chips onto a Compose DrawScope, with all
 * positions coming from BoardGeometry and all colours from BoardColors. drawBoard paints back to
 * front: frame, playing surface, bar, tray, then the 24 triangles with optional numbers.
 * drawPointLabels must run after drawBoard so that its chips paint over the triangles.
 */

// ---------- Board surface, tray, point numbers ----------

private fun DrawScope.drawBoard(
    g: BoardGeometry, c: BoardColors, measurer: TextMeasurer, numbers: Boolean
) {
    // Frame background.
    drawRect(color = c.frame)
    // Playing-surface background (under the points).
    drawRect(
        color = c.surface,
        topLeft = Offset(g.playLeft, g.surfaceTop),
        size = Size(g.playRight - g.playLeft, g.surfaceBottom - g.surfaceTop)
    )
    // Bar strip.
    drawRect(color = c.frame, topLeft = Offset(g.columnLeft(6) - g.barW, 0f), size = Size(g.barW, size.height))
    // Tray strip and its inner rounded slot.
    drawRect(color = c.frame, topLeft = Offset(g.trayLeft, 0f), size = Size(g.trayW, size.height))
    // The slot is inset 12% of the tray width on each side (0.12 + 0.76 + 0.12 = 1) and vMargin
    // from the top and bottom.
    drawRoundRect(
        color = c.tray,
        topLeft = Offset(g.trayLeft + g.trayW * 0.12f, g.vMargin),
        size = Size(g.trayW * 0.76f, size.height - 2 * g.vMargin),
        cornerRadius = CornerRadius(6f, 6f)
    )

    // The 24 triangles.
    for (point in 0 until 24) {
        // Point indexes 0..23 are mapped to a screen column by g.column, and g.isTop decides which
        // half of the board the point sits in.
        val left = g.columnLeft(g.column(point))
        val top = g.isTop(point)
        val apexY = if (top) g.surfaceTop else g.surfaceBottom
        val baseY = if (top) g.surfaceTop + g.pointH else g.surfaceBottom - g.pointH
        // The wide edge runs along the surface edge at apexY, and the sides meet at a tip centred
        // in the column, pointH further in.
        val tri = Path().apply {
            moveTo(left, apexY)
            lineTo(left + g.pointW, apexY)
            lineTo(left + g.pointW / 2f, baseY)
            close()
        }
        // Even indexes use pointDark and odd indexes use pointLight, so neighbouring triangles
        // alternate.
        val dark = point % 2 == 0
        drawPath(tri, if (dark) c.pointDark else c.pointLight)

        if (numbers) {
            // Numbers are 1-based, so index 0 shows "1".
            val label = (point + 1).toString()
            val result = measurer.measure(label, TextStyle(color = c.label, fontSize = 14.sp))
            val labelX = left + (g.pointW - result.size.width) / 2f
            val labelY = if (top) 0f else size.height - result.size.height
            // Top numbers start at y=0 and move up 1px, while bottom numbers end at the bottom
            // edge and move down 1px, because subtracting -1 adds 1.
            drawText(result, topLeft = Offset(labelX, labelY - if (top) 1f else -1f))
        }
    }
}

private fun DrawScope.drawPointLabels(
    g: BoardGeometry,
    c: BoardColors,
    labels: Map<Int, PointLabel>,
    measurer: TextMeasurer
) {
    for ((point, lab) in labels) {
        // Keys outside 0..23 are skipped without any error.
        if (point !in 0..23) continue
        val text = measurer.measure(lab.text, TextStyle(color = lab.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium))
        // The chip is never narrower than 92% of a point. For example, text 20 wide with pointW 40
        // gives max(28, 36.8) = 36.8.
        val chipW = max(text.size.width + 8f, g.pointW * 0.92f)
        val chipH = text.size.height + 4f
        val cx = g.columnLeft(g.column(point)) + g.pointW / 2f
        val top = g.isTop(point)
        // Place the chip inside the triangle, against its tip.
        val chipY = if (top) g.surfaceTop + g.pointH - chipH else g.surfaceBottom - g.pointH
        val topLeft = Offset(cx - chipW / 2f, chipY)
        drawRoundRect(
            color = lab.fill,
            topLeft = topLeft,
            size = Size(chipW, chipH),
            cornerRadius = CornerRadius(chipH / 2f, chipH / 2f)
        )
        // The ring is stroked after the fill so that it shows on top, with a width of 14% of the
        // checker radius.
        if (lab.ring) {
            drawRoundRect(
                color = c.highlight,
                topLeft = topLeft,
                size = Size(chipW, chipH),
                cornerRadius = CornerRadius(chipH / 2f, chipH / 2f),
                style = Stroke(width = g.radius * 0.14f)
            )
        }
        // Because chipH is the text height plus 4, starting the text at chipY + 2 centres it
        // vertically, and cx centres it horizontally.
        drawText(
            text,
            topLeft = Offset(cx - text.size.width / 2, chipY + 2f)
        )
    }
}

/*
 * Draws backgammon pieces and highlights onto a Compose DrawScope, taking positions from a
 * BoardGeometry and colours from BoardColors. drawFlags outlines whole point columns for a set of
 * flagged indices. drawCheckers walks each player's points, bar and borne-off tray, and calls
 * checker for every visible piece. checker paints one disc, either from stroked circles or from a
 * pattern image. Pattern seeds depend only on player, slot and stack position.
 */

private fun DrawScope.drawFlags(g: BoardGeometry, flagged: Set<Int>) {
    val flag = Color(0xFFFF9800)
    flagged.forEach { p ->
        if (p !in 0..23) return@forEach
        val l = g.columnLeft(g.column(p))
        val top = g.isTop(p)
        // The height is ten radii (five checker diameters) plus a pad of 0.3 radius.
        val h = g.radius * 10 + g.radius * 0.30f
        // Top-row points grow downward from surfaceTop, and bottom-row points end at
        // surfaceBottom.
        val y = if (top) g.surfaceTop else g.surfaceBottom - h
        // The translucent fill is drawn first so that the opaque stroke on the same rectangle sits
        // over it.
        drawRoundRect(
            color = flag.copy(alpha = 0.28f),
            topLeft = Offset(l + 1f, y),
            size = Size(g.pointW - 2f, h),
            cornerRadius = CornerRadius(g.radius * 0.4f, g.radius * 0.4f)
        )
        drawRoundRect(
            color = flag,
            topLeft = Offset(l + 1f, y),
            size = Size(g.pointW - 2f, h),
            cornerRadius = CornerRadius(g.radius * 0.4f, g.radius * 0.4f),
            style = Stroke(width = g.radius * 0.12f)
        )
    }
}

/**
 * Draws one checker of the chosen [style]. Rim-carrying styles outline with [rim];
 * Catalin/Swirl draw a pattern image from `CheckerPatterns`. The pattern is derived
 * from [seed] unless [pattern] is given directly.
 */
fun DrawScope.checker(
    center: Offset,
    r: Float,
    fill: Color,
    rim: Color,
    style: CheckerStyle,
    seed: Int = 0,
    pattern: Int = CheckerPatterns.patternOf(seed),
) {
    when (style) {
        CheckerStyle.RIMMED -> {
            drawCircle(color = fill, radius = r, center = center)
            drawCircle(
                color = rim, radius = r * 0.96f, center = center,
                style = Stroke(width = r * 0.08f)
            )
            drawCircle(color = rim.copy(alpha = 0.35f), radius = r * 0.6f, center = center, style = Stroke(width = r * 0.05f))
        }

        CheckerStyle.FLAT -> {
            drawCircle(color = fill, radius = r, center = center)
            drawCircle(color = rim, radius = r * 0.98f, center = center, style = Stroke(width = r * 0.04f))
        }

        CheckerStyle.DOUBLE_RING -> {
            drawCircle(color = fill, radius = r, center = center)
            drawCircle(color = rim, radius = r * 0.94f, center = center, style = Stroke(width = r * 0.10f))
            drawCircle(color = rim, radius = r * 0.64f, center = center, style = Stroke(width = r * 0.09f))
        }

        CheckerStyle.CATALIN, CheckerStyle.SWIRL -> {
            // The image side is the diameter rounded up, so the disc fits. For example, r = 10.3
            // gives 21 px, and the 10.5 offset centres it on center.
            val size = ceil(r * 2f).toInt()
            val bmp = CheckerPatterns.image(style, fill, rim, size, pattern)
            drawImage(image = bmp, topLeft = center - Offset(size / 2f, size / 2f))
        }
    }
}

private fun DrawScope.drawCheckers(g: BoardGeometry, c: BoardColors, board: Board, dragFrom: Int?, measurer: TextMeasurer, dragPlayer: Int = 0) {
    for (player in 0..1) {
        val fill = if (player == 0) c.human else c.cpu
        val rim = if (player == 0) c.humanRim else c.cpuRim
        // Board slots 0-23.
        for (idx in 0 until 24) {
            // Counts are read in each player's own numbering. The geometry is always addressed in
            // player-0 numbering.
            var n = board.count(player, idx)
            // Hide the checker lifted during a drag, counted for the player
            // who owns the dragged piece.
            if (player == dragPlayer) {
                // dragFrom is in player-0 numbering, so player 1's index is mirrored. For example,
                // idx 3 for player 1 is slot 20.
                val i = if (player == 0) idx else 23 - idx
                if (dragFrom != null && dragFrom == i) n -= 1
            }
            if (n <= 0) continue
            val humanIdx = if (player == 0) idx else 23 - idx
            // At most five checkers are drawn. The seed for player 1, slot 20, k 2 is 1000 + 320 +
            // 2 = 1322. Because k stays below 16, two slots never share a seed.
            val shown = minOf(n, 5)
            // Per-slot seed drives style patterns.
            for (k in 0 until shown) checker(g.checkerCenter(humanIdx, k), g.radius, fill, rim, c.checkerStyle, seed = player * 1000 + humanIdx * 16 + k)
            // An overflowing point prints its full count centred on the fifth checker (k = 4).
            if (n > 5) {
                val center = g.checkerCenter(humanIdx, 4)
                val t = measurer.measure(n.toString(), TextStyle(color = if (player == 0) c.humanPip else c.cpuPip, fontSize = 14.sp, fontWeight = FontWeight.Bold))
                drawText(t, topLeft = center - Offset(t.size.width / 2f, t.size.height / 2f))
            }
        }
        // Bar (hide a lifted bar checker of the dragging player).
        var bar = board.bar(player)
        // A dragFrom of 24 means the piece was lifted from the bar.
        if (player == dragPlayer && dragFrom != null && dragFrom == 24) bar -= 1
        // The bar shows up to four checkers, and the full count is printed over the fourth (k = 3)
        // when there are more.
        val nbar = minOf(bar, 4)
        // The +500 offset keeps bar seeds clear of point seeds, which reach at most 23 × 16 + 4 =
        // 372.
        for (k in 0 until nbar) checker(g.barCenter(player, k), g.radius, fill, rim, c.checkerStyle, seed = player * 1000 + 500 + k)
        if (bar > 4) {
            val t = measurer.measure(bar.toString(), TextStyle(color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            val center = g.barCenter(player, 3)
            drawText(t, topLeft = center - Offset(t.size.width / 2f, t.size.height / 2f))
        }
        // Borne-off tray: stack each player's off count as slabs along the strip.
        val off = board.off(player)
        val half = size.height / 2f
        // Each half, less 1.5 margins, is split into 15 slabs. For example, a height of 600 with
        // vMargin 20 gives (300 − 30) / 15 = 18 px.
        val slab = (half - g.vMargin * 1.5f) / 15f
        for (k in 0 until off) {
            // Player 0 stacks upward from the bottom margin, and player 1 stacks downward from the
            // top margin.
            val y = if (player == 0) size.height - g.vMargin - (k + 1) * slab else g.vMargin + k * slab
            val cx = g.trayLeft + g.trayW * 0.18f
            // Slabs are inset 1 px at top and bottom and span 64% of the tray width, starting 18%
            // in, which centres them.
            drawRoundRect(color = fill, topLeft = Offset(cx, y + 1f), size = Size(g.trayW * 0.64f, slab - 2f), cornerRadius = CornerRadius(3f, 3f))
            drawRoundRect(color = rim, topLeft = Offset(cx, y + 1f), size = Size(g.trayW * 0.64f, slab - 2f), cornerRadius = CornerRadius(3f, 3f), style = Stroke(width = 1f))
        }
    }
}

/*
 * Paints board overlays onto a Compose DrawScope: rings on checkers that can move, marks on legal
 * destinations, and the doubling cube with its value. Both functions take every position from
 * BoardGeometry and every color from BoardColors, and only read the Board for stack heights. Index
 * 24 stands for the bar and -1 for bearing off.
 */

/**
 * Movable indices are from the mover's view, so for player 1 the stack is read at 23 - idx; for
 * example, idx 5 reads point 18.
 */
private fun DrawScope.drawHighlights(
    g: BoardGeometry,
    c: BoardColors,
    board: Board,
    movable: Set<Int>,
    selected: Int?,
    destinations: Set<Int>,
    player: Int = 0,
    selectedCount: Int = 1,
) {
    movable.forEach { idx ->
        val selectedHere = idx == selected
        // Only the selected point rings more than one checker, and a selectedCount of zero still
        // rings one.
        val count = if (selectedHere) selectedCount.coerceAtLeast(1) else 1
        // Slot of the topmost checker on the movable point or on the bar.
        val topSlot = if (idx == 24) (board.bar(player) - 1).coerceIn(0, 3) else {
            (board.count(player, if (player == 0) idx else 23 - idx) - 1).coerceIn(0, 4)
        }
        // Ring as many checkers as are selected, from the top of the stack down.
        repeat(count) { k ->
            val slot = topSlot - k
            // Stops when the selection is taller than the drawn stack; for example, topSlot 1 with
            // count 3 draws slots 1 and 0, then skips.
            if (slot < 0) return@repeat
            val center = if (idx == 24) g.barCenter(player, slot) else g.checkerCenter(idx, slot)
            drawCircle(c.highlight, radius = g.radius * 1.02f, center = center,
                alpha = if (selectedHere) 1f else 0.75f,
                style = Stroke(g.radius * (if (selectedHere) 0.28f else 0.13f)))
        }
    }
    destinations.forEach { d ->
        if (d == -1) {
            // Bearing off highlights the lower half of the tray.
            drawRoundRect(
                c.highlight.copy(alpha = 0.35f),
                topLeft = Offset(g.trayLeft + 4f, size.height / 2),
                size = Size(g.trayW - 8f, size.height / 2 - g.vMargin),
                cornerRadius = CornerRadius(8f, 8f),
            )
            return@forEach
        }
        // Capped at 4, so a landing on a tall stack reuses the top visible slot.
        val n = board.count(0, d).coerceAtMost(4)
        // A single opposing checker is hit, so land right on it and ring it.
        val landSlot = if (board.count(1, 23 - d) == 1) 0 else n
        val center = g.checkerCenter(d, landSlot)
        drawCircle(c.highlight, radius = g.radius * 0.95f, center = center, alpha = 0.45f)
        drawCircle(c.highlight, radius = g.radius * 0.95f, center = center,
            style = Stroke(g.radius * 0.1f))
    }
}

private fun DrawScope.drawCube(g: BoardGeometry, c: BoardColors, cube: CubeState, offered: Boolean, aside: Boolean, measurer: TextMeasurer) {
    // Keep the doubling cube legible when the board is drawn small.
    val small = size.width < THUMBNAIL_WIDTH.dp.toPx()
    // Small boards get a fixed 13dp cube, and larger ones at least 26dp.
    val s = if (small) THUMBNAIL_CUBE.dp.toPx() else kotlin.math.max(g.cubeSize, 26.dp.toPx())
    val value = if (offered) cube.value * 2 else cube.value
    // A centered cube at value 1 shows 64, as in the usual backgammon convention.
    val label = if (value == 1) "64" else value.toString()
    val y: Float
    if (offered) {
        // An offered cube sits at mid-height.
        y = size.height / 2 - s / 2
    } else if (cube.owner == 0) {
        // Owner 0's cube sits at the bottom edge, owner 1's at the top, and an unowned cube is
        // centered.
        y = size.height - g.vMargin - s
    } else if (cube.owner == 1) y = g.vMargin else y = size.height / 2 - s / 2
    val x = when {
        !offered -> g.barCenterX - s / 2
        aside -> g.cubeAside().first
        else -> g.columnLeft(if (g.mirrored) 9 else 3) - s / 2
    }
    // Light face, then a gray outline.
    drawRoundRect(Color(0xFFF7F3EA), topLeft = Offset(x, y), size = Size(s, s), cornerRadius = CornerRadius(s * 0.15f))
    drawRoundRect(Color(0xFF555555), topLeft = Offset(x, y), size = Size(s, s),
        cornerRadius = CornerRadius(s * 0.15f), style = Stroke(2f))
    // The font size turns s from px to dp and takes 42 percent, at least 14sp; for example, s of
    // 26dp gives about 10.9, so 14sp is used.
    val text = measurer.measure(
        label,
        TextStyle(color = Color(0xFF222222), fontSize = if (small) THUMBNAIL_CUBE_TEXT.sp else (s / density * 0.42f).coerceAtLeast(14f).sp, fontWeight = FontWeight.Bold),
    )
    // Centers the measured label inside the cube square.
    drawText(text, topLeft = Offset(x + (s - text.size.width) / 2, y + (s - text.size.height) / 2))
}

/*
 * Draws board overlays into a Compose DrawScope: a vertical sign plate on the bar, and a player's
 * pair of dice. drawDice gets die positions from BoardGeometry.diceRects. It picks colours from
 * the owner and the greyed, blank, dim and error states, then hands each face to drawPips.
 * boardColorsFor resolves the palette from Settings.
 */

/**
 * Measures the text first so the plate length h is the text width plus 0.9w. It then draws
 * everything horizontally and rotates it -90° about the bar centre, so the plate stands upright.
 */
private fun DrawScope.drawBarSign(g: BoardGeometry, measurer: TextMeasurer, text: String) {
    val w = g.cubeSize * 0.72f
    val tl = measurer.measure(
        text,
        TextStyle(
            color = Color(0xFF222222),
            fontSize = (w / density * 0.5f).coerceAtLeast(14f).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (w / density * 0.08f).sp,
        ),
    )
    val h = tl.size.width + w * 0.9f
    val cx = g.barCenterX
    val cy = size.height / 2f
    rotate(-90f, pivot = Offset(cx, cy)) {
        drawRoundRect(
            Color(0xFFF7F3EA),
            topLeft = Offset(cx - h / 2, cy - w / 2),
            size = Size(h, w),
            cornerRadius = CornerRadius(w * 0.25f),
        )
        drawRoundRect(
            Color(0xFF555555),
            topLeft = Offset(cx - h / 2, cy - w / 2),
            size = Size(h, w),
            cornerRadius = CornerRadius(w * 0.25f),
            style = Stroke(2f),
        )
        // Centres the text on the plate using its measured size.
        drawText(tl, topLeft = Offset(cx - tl.size.width / 2f, cy - tl.size.height / 2f))
    }
}

private fun DrawScope.drawDice(g: BoardGeometry, c: BoardColors, d: DiceView) {
    val rects = g.diceRects(d.owner)
    val corner = CornerRadius(g.dieSize * 0.18f)
    val base = when {
        d.greyed -> Color(0xFFB9BCC0)
        d.owner == 0 -> c.human
        else -> c.cpu
    }
    val pip = when {
        d.greyed -> Color(0xFF55585C)
        d.owner == 0 -> c.humanPip
        else -> c.cpuPip
    }
    // An empty values list also counts as blank, since all() is true on no elements.
    val blank = d.values.all { it == 0 }
    val alphaBase = when {
        d.greyed -> 0.6f
        blank -> 0.5f
        else -> 1f
    }
    // Only the first two values are drawn, and rects must hold an entry for each index used.
    d.values.take(2).forEachIndexed { i, v ->
        val r = rects[i]
        // A missing dim entry counts as 0, meaning not dimmed.
        val dim = d.dim.getOrElse(i) { 0f }
        // Fully dimmed dice multiply alpha by 0.35. For example, greyed and dim 1 gives 0.6 × 0.35
        // = 0.21.
        val a = alphaBase * if (dim >= 1f) 0.35f else 1f
        drawRoundRect(base.copy(alpha = a), r.topLeft, r.size, corner)
        drawPips(r, v, pip.copy(alpha = a))
        if (blank) {
            // Blank dice get a thin outline.
            drawRoundRect(pip.copy(alpha = 0.5f), r.topLeft, r.size, corner, style = Stroke(g.dieSize * 0.04f))
        }
        // Dim values from 0.25 to 0.75 inclusive shade the right half. A dim of 1 or more is
        // handled by alpha instead.
        if (dim in 0.25f..0.75f) {
            // Partly dimmed: shade the right half of the die.
            clipRect(r.left + r.width / 2, r.top, r.right, r.bottom) {
                drawRoundRect(c.surface.copy(alpha = 0.65f), r.topLeft, r.size, corner)
            }
        }
        if (d.error) {
            // Red ring around each die when the dice are in error.
            val red = Color(0xFFE53935)
            // The ring sits 3px outside every edge of the die.
            drawRoundRect(
                red, r.topLeft - Offset(3f, 3f), Size(r.width + 6, r.height + 6),
                CornerRadius(g.dieSize * 0.22f), style = Stroke(6f),
            )
        }
    }
}

private fun DrawScope.drawPips(r: Rect, v: Int, color: Color) {
    // Pip offset and radius scale with die width. For example, width 40 gives a spacing of 9.2 and
    // a radius of 3.6.
    val p = r.width * 0.23f
    val pr = r.width * 0.09f
    val cx = r.center.x
    val cy = r.center.y
    // Standard layouts on a 3x3 grid (-1..1).
    val spots = when (v) {
        // Zero draws nothing. Any value outside 0..5, including negatives, uses the six-pip
        // layout.
        0 -> emptyList()
        1 -> listOf(0f to 0f)
        2 -> listOf(-1f to -1f, 1f to 1f)
        3 -> listOf(-1f to -1f, 0f to 0f, 1f to 1f)
        4 -> listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f)
        5 -> listOf(-1f to -1f, 1f to -1f, 0f to 0f, -1f to 1f, 1f to 1f)
        else -> listOf(-1f to -1f, 1f to -1f, -1f to 0f, 1f to 0f, -1f to 1f, 1f to 1f)
    }
    for ((sx, sy) in spots) {
        drawCircle(color, pr, Offset(cx + sx * p, cy + sy * p))
    }
}

/**
 * Picks the palette from settings, then the colours for the chosen checker side and style.
 */
fun boardColorsFor(s: Settings): BoardColors =
    BoardThemes.palette(s).colors(s.checkerSide, s.checkerStyle)

/*
 * Turns a move's steps into drawable arrows and places them on the board canvas. arrowsFor chains
 * steps into arrows, splitAtHits (given a predicate such as hitsOn) cuts them wherever a via point
 * is a hit, and layoutArrows turns the result into screen start, end and bend, asking arrowEnd for
 * each endpoint. layoutArrows groups arrows by color, so each move's arrows must share one color
 * that no other move uses. drawPips stands apart and labels each player's pip count on the bar.
 */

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
 * Adapts hitsOnPoint to the predicate shape splitAtHits expects, bound to one board.
 */
fun hitsOn(board: Board): (MoveArrow, Int) -> Boolean = { a, p -> hitsOnPoint(board, a, p) }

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

/*
 * Draws move arrows onto a board canvas and derives which player is on roll for study records.
 * drawArrows takes the placed arrows from layoutArrows and renders each one as a quadratic curve.
 * Each arrow has a dark underlay, a coloured shaft, a triangular head aligned to the curve's end
 * tangent and a dot at its origin. The postMove flag makes every arrow thinner and shorter-headed.
 */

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
