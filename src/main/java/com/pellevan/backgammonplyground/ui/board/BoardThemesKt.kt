/*
 * Converts between stored ARGB longs and Compose Colors, and draws a small board preview on a
 * Canvas from a BoardColors set.
 */
@file:JvmName("BoardThemesKt")

package com.pellevan.backgammonplyground.ui.board

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// A #AARRGGBB long → Color.
internal fun argb(v: Long): Color = Color(v.toInt())

// Color → #AARRGGBB long, rounding each channel to 0..255.
internal fun Color.argbLong(): Long {
    // Scales a 0..1 channel to 0..255, rounding half up: 0.5 gives 127.5 + 0.5 = 128. coerceIn
    // clamps any value that overshoots.
    fun ch(x: Float) = (x * 255f + 0.5f).toInt().coerceIn(0, 255).toLong()
    // Shifting Longs keeps a full alpha of 255 positive, so the result lies in 0..0xFFFFFFFF.
    return (ch(alpha) shl 24) or (ch(red) shl 16) or (ch(green) shl 8) or ch(blue)
}

/** Small preview of a board palette: frame, surface, two points and two checkers on each. */
@Composable
fun BoardPreview(c: BoardColors, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val pad = size.minDimension * 0.10f
        drawRect(c.frame)
        // Surface.
        drawRect(c.surface, topLeft = Offset(pad, pad),
            size = Size(size.width - pad * 2, size.height - pad * 2))

        // Triangle points.
        val boardW = size.width - pad * 2
        // Each point takes half the inner width, so the two points fill it side by side, and the
        // checker radius is 30% of that width. On a 100 by 100 canvas, pad is 10, triW is 40 and r
        // is 12.
        val triW = boardW / 2f
        val r = triW * 0.30f
        for (side in 0..1) {
            val x = pad + side * triW
            val path = Path().apply {
                moveTo(x, size.height - pad)
                lineTo(x + triW, size.height - pad)
                lineTo(x + triW / 2f, pad + (size.height - pad * 2) * 0.08f)
                close()
            }
            drawPath(path, if (side == 0) c.pointLight else c.pointDark)
            // Stack two checkers on each side.
            val fill = if (side == 0) c.human else c.cpu
            val rim = if (side == 0) c.humanRim else c.cpuRim
            // Centers rise by one diameter from r above the bottom edge, so the two checkers touch
            // (y 78 and 54 in the example above). seed runs 0 to 3, one distinct value per
            // checker.
            repeat(2) { i ->
                checker(
                    Offset(x + triW / 2f, size.height - pad - r - i * r * 2), r,
                    fill, rim, c.checkerStyle, seed = side * 2 + i,
                )
            }
        }
    }
}
