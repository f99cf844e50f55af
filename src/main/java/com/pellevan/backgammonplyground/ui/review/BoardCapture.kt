/*
 * Captures a composable's drawing for later export. Both modifiers write into the one shared
 * layer, and `image` reads back whatever that layer last recorded. So a modifier must have drawn
 * at least once before the bitmap holds the content.
 */
package com.pellevan.backgammonplyground.ui.review

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer

/** Records the drawing of the content it is applied to into a [GraphicsLayer], so that it can
 *  be read back as an [ImageBitmap]. */
class BoardCapture(val layer: GraphicsLayer) {
    /**
     * This is a getter, so every access builds a new `Modifier` around the same layer.
     */
    val modifier: Modifier
        get() = Modifier.drawWithContent {
            // Record the content into the layer AND mirror it to the screen in the same draw pass.
            layer.record { this@drawWithContent.drawContent() }
            // Without this step the content would be recorded but left off screen, as with
            // `recordOnly`.
            drawLayer(layer)
        }

    /** Record-only variant: only writes into the layer and doesn't draw the content to the
     *  screen (which [modifier]'s [drawLayer] call does). */
    val recordOnly: Modifier
        get() = Modifier.drawWithContent { layer.record { this@drawWithContent.drawContent() } }

    /**
     * Suspends while the recorded layer is rendered into a bitmap.
     */
    suspend fun image(): ImageBitmap = layer.toImageBitmap()
}
