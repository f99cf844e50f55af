/*
 * Gives off-screen Compose scenes a click by visible text. It renders and polls the merged
 * semantics tree until a node whose text matches exactly appears, then presses and releases the
 * pointer at the centre of that node's bounds.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** Renders an off-screen window's content until a node with [text] shows, then clicks it. */
@OptIn(ExperimentalComposeUiApi::class)
suspend fun ImageComposeScene.click(text: String) {
    var at: Offset? = null
    // After 30 seconds without the text, withTimeout throws, so a missing label fails the test
    // instead of hanging it.
    withTimeout(30_000) {
        while (at == null) {
            render()
            delay(20)
            // Equality is exact, so "Start" does not match a node reading "Start game".
            at = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?.boundsInRoot?.center
        }
    }
    sendPointerEvent(PointerEventType.Press, at!!)
    sendPointerEvent(PointerEventType.Release, at!!)
}
