/*
 * Adds vertical scrolling that also paints a rounded thumb at the right edge and lets a press
 * there drag the scroll position. The drawing and the pointer handler each compute the thumb size
 * and position from the same ScrollState with the same formula, so they stay aligned. Pointer
 * events are read on the Initial pass and consumed, so verticalScroll does not also drag the
 * content.
 */
package com.pellevan.backgammonplyground.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// Vertical scroll with a visible thumb. A pointer pressed near the right edge
// drives the thumb directly: the scroll position follows the pointer while it is held.
@Composable
fun Modifier.desktopVerticalScroll(state: ScrollState = rememberScrollState()): Modifier {
    val thumbColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    return drawWithContent {
        drawContent()
        val max = state.maxValue
        // Skips drawing when nothing scrolls or maxValue still holds Int.MAX_VALUE.
        if (max <= 0 || max == Int.MAX_VALUE) return@drawWithContent
        val viewport = size.height
        // The thumb length is the viewport's share of the total content height, with a 32dp
        // minimum; viewport 400 and max 600 give 400*400/1000 = 160.
        val thumb = (viewport * viewport / (viewport + max)).coerceAtLeast(32.dp.toPx())
        // Value 300 of max 600 places the thumb halfway along its 240px travel, at 120.
        val thumbTop = state.value.toFloat() / max * (viewport - thumb)
        val thumbWidth = 6.dp.toPx()
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(size.width - thumbWidth - 2.dp.toPx(), thumbTop),
            size = Size(thumbWidth, thumb),
            cornerRadius = CornerRadius(thumbWidth / 2),
        )
    }
        .pointerInput(state) {
            val grabSlop = 16.dp.toPx()
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val max = state.maxValue
                if (max <= 0 || max == Int.MAX_VALUE) return@awaitEachGesture
                // Presses farther than 16dp from the right edge are left unconsumed and reach
                // verticalScroll.
                if (down.position.x < size.width - grabSlop) return@awaitEachGesture
                val viewport = size.height.toFloat()
                val thumb = (viewport * viewport / (viewport + max)).coerceAtLeast(32.dp.toPx())
                val travel = viewport - thumb
                // Travel is zero when the 32dp minimum fills the viewport, which would divide by
                // zero below.
                if (travel <= 0f) return@awaitEachGesture
                down.consume()
                // A press outside the thumb first moves it so it is centred on the pointer,
                // then the thumb tracks the pointer 1:1 from there.
                val firstThumbTop = state.value.toFloat() / max * travel
                if (down.position.y < firstThumbTop || down.position.y > firstThumbTop + thumb) {
                    // Pressing at y=300 with thumb 160 and travel 240 gives (300-80)/240*600 =
                    // 550.
                    val target = ((down.position.y - thumb / 2) / travel * max)
                    state.dispatchRawDelta(target - state.value)
                }
                var lastY = down.position.y
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                    // Pointer pixels scale by max/travel, so moving 24px scrolls 60.
                    state.dispatchRawDelta((change.position.y - lastY) / travel * max)
                    lastY = change.position.y
                    change.consume()
                }
            }
        }
        .verticalScroll(state)
}
