/*
 * Draws a backgammon board on a Compose Canvas and, when callbacks are given, turns pointer input
 * into board actions. BoardView stacks one pointerInput block per supplied callback onto the
 * modifier, then passes every display parameter to drawBoard. The drawing pass publishes a
 * BoardGeometry through a callback, and every gesture handler reads that geometry to hit-test
 * positions, so input is ignored until the board has been drawn once. Drag state lives in
 * remembered Compose state and is passed to drawBoard, so each change to it redraws the canvas.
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer

import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.Step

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
    // Remembered across recompositions and handed to drawBoard for drawing text.
    val measurer = rememberTextMeasurer()

    // Drag state and the board geometry, shared by the drawing and the gestures.
    var dragFrom by remember { mutableStateOf<Int?>(null) }
    // Start position plus every drag amount since, in canvas coordinates; only meaningful while
    // dragFrom is non-null.
    var dragPos by remember { mutableStateOf(Offset.Zero) }
    // Null until drawBoard first reports it; each gesture handler returns early while it is null.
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

    // drawBoard receives a setter for geometry, which keeps the gesture hit tests in step with the
    // layout that was actually drawn.
    Canvas(mod) {
        drawBoard(mirrored, colors, measurer, showNumbers, flagged, crawford, dmp, cubeOffered,
            crawfordSign, board, dragPlayer, lastCpuSteps, movable, selected, destinations,
            selectedCount, pointLabels, cube, cubeAside, pips, dice, onRoll, arrows,
            arrowsAfter, { geometry = it }, dragFrom, lastCpuHits, dragPos)
    }
}
