/*
 * Renders BoardView into an offscreen 600×400 image at density 1 and checks pixel colours at
 * points taken from a BoardGeometry of the same size. The geometry and the drawing must therefore
 * agree to the pixel. One fixed board serves both the rendering test and the pointer test. A
 * second, smaller board checks how move arrows are chained and then cut where they hit. Pointer
 * events go straight to the scene, with a render after each one, so the gesture handling sees them
 * in order.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.pellevan.backgammonplyground.core.Board
import com.pellevan.backgammonplyground.core.CubeState
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.Step
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

@OptIn(ExperimentalComposeUiApi::class)
class BoardViewTest {
    /**
     * The scene size and the geometry size must be equal, or the sampled centres miss the drawn
     * checkers.
     */
    private val w = 600
    private val h = 400
    private val g = BoardGeometry(w.toFloat(), h.toFloat())
    private val colors = BoardColors.gray()

    // Human: 2 on the bar, 3 on the 6-point (index 5), 2 on index 7, 8 borne off.
    // Computer: 4 on its index 0 (the human's 23), 11 on its index 12 (the human's 11).
    private val board = Board.fromSides(
        IntArray(25).also { it[24] = 2; it[5] = 3; it[7] = 2 },
        IntArray(25).also { it[0] = 4; it[12] = 11 },
    )

    /**
     * Samples the pixel under p, truncating both coordinates to whole pixels.
     */
    private fun PixelMap.argb(p: Offset) = this[p.x.toInt(), p.y.toInt()].toArgb()

    @Test
    fun drawsCheckersOnPointsBarAndTray() {
        val scene = ImageComposeScene(w, h, Density(1f)) {
            BoardView(
                board, Modifier.fillMaxSize(), colors,
                dice = listOf(DiceView(0, listOf(6, 2))), cube = CubeState(value = 2, owner = 1),
                pips = listOf(board.pipCount(0), board.pipCount(1)),
                arrows = arrowsFor(0, Move(listOf(Step(7, 1))), ArrowColors.best),
                lastCpuSteps = listOf(Step(14, 12)), lastCpuHits = setOf(12),
            )
        }
        val px = scene.render().toComposeImageBitmap().toPixelMap()
        // The image is captured before the scene is closed; only px is read after this.
        scene.close()
        val human = colors.human.toArgb()
        val cpu = colors.cpu.toArgb()
        // Index 5 holds three human checkers, so slot 2 is the top one and slot 3, checked below,
        // is empty.
        assertEquals(human, px.argb(g.checkerCenter(5, 2)))
        assertEquals(human, px.argb(g.barCenter(0, 1)))
        // Slot 3 is the fourth of the four checkers on 23, and slot 2 lies inside the stack of
        // eleven on 11.
        assertEquals(cpu, px.argb(g.checkerCenter(23, 3)))
        assertEquals(cpu, px.argb(g.checkerCenter(11, 2)))
        // No fifth checker on the 6-point, nothing on the computer's bar.
        assertNotEquals(human, px.argb(g.checkerCenter(5, 3)))
        assertNotEquals(cpu, px.argb(g.barCenter(1, 0)))
        // The 8 borne-off checkers fill the lower tray from the bottom: slab 8 is drawn, slab 9 not.
        val slab = (h / 2f - g.vMargin * 1.5f) / 15f
        val trayX = g.trayLeft + g.trayW / 2
        // 7.5 slabs above the bottom margin is the middle of the eighth slab, and 8.5 slabs is the
        // middle of the ninth.
        assertEquals(human, px.argb(Offset(trayX, h - g.vMargin - 7.5f * slab)))
        assertNotEquals(human, px.argb(Offset(trayX, h - g.vMargin - 8.5f * slab)))
    }

    @Test
    fun moveArrowsChainStepsAndSplitWhereTheyHitABlot() {
        // The two steps are given as 8→3 before 13→8; arrowsFor chains them into one arrow from 13
        // to 3 that passes through 8.
        val arrows = arrowsFor(0, Move(listOf(Step(8, 3), Step(13, 8))), ArrowColors.best)
        assertEquals(listOf(MoveArrow(0, 13, 3, ArrowColors.best, listOf(8))), arrows)
        // A lone computer checker on its index 15 is the human's 8: the arrow is cut there.
        val blot = Board.fromSides(IntArray(25).also { it[13] = 2 }, IntArray(25).also { it[15] = 1 })
        // With a blot on the via point 8, splitAtHits cuts the arrow there into 13→8 and 8→3.
        assertEquals(listOf(13 to 8, 8 to 3), splitAtHits(arrows, hitsOn(blot)).map { it.from to it.to })
        // The test board has no lone computer checker on 8 or 3, so the arrow stays whole.
        assertEquals(arrows, splitAtHits(arrows, hitsOn(board)))
    }

    @Test
    fun tapReportsThePointAndDragReportsFromAndTo() {
        val taps = mutableListOf<Int>()
        val drags = mutableListOf<Pair<Int, Int>>()
        val scene = ImageComposeScene(w, h, Density(1f)) {
            BoardView(
                board, Modifier.fillMaxSize(), colors, movable = setOf(5, 7),
                onTap = { taps += it }, onDrag = { from, to -> drags += from to to },
            )
        }
        scene.render()
        // A render follows every event, so each event reaches the board before the next one is
        // sent.
        fun send(type: PointerEventType, p: Offset, down: Boolean) {
            scene.sendPointerEvent(type, p, buttons = PointerButtons(isPrimaryPressed = down), button = PointerButton.Primary)
            scene.render()
        }
        val six = g.checkerCenter(5, 0)
        send(PointerEventType.Press, six, true)
        send(PointerEventType.Release, six, false)
        // A press and a release on the same spot count as one tap on index 5, and no drag is
        // reported.
        assertEquals(listOf(5), taps)

        val from = g.checkerCenter(7, 0)
        val to = g.checkerCenter(3, 0)
        send(PointerEventType.Press, from, true)
        // Small steps, as a mouse sends them: the drag starts where it leaves the touch slop.
        for (i in 1..40) send(PointerEventType.Move, from + (to - from) * (i / 40f), true)
        send(PointerEventType.Release, to, false)
        scene.close()
        // The drag is reported once, as 7 to 3, and the tap list is unchanged, so a drag is never
        // also counted as a tap.
        assertEquals(listOf(7 to 3), drags)
        assertEquals(listOf(5), taps)
    }
}
