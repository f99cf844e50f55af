/*
 * Listens for right-clicks on the board and stops secondary-button events from reaching other
 * pointer handlers.
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.runtime.State
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Pointer-event loop that consumes any secondary-button event (a secondary press, a held
 * secondary button, or a secondary release) and, on a secondary press without the primary
 * button held, runs [right]. [right] is a [State] read on each event, so the loop always calls
 * the latest callback.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal suspend fun AwaitPointerEventScope.awaitRightClick(
    right: State<() -> Unit>,
) {
    while (true) {
        // The Initial pass runs before the Main pass, so this loop consumes events before handlers
        // reading them later in the same event see them.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        val press = e.type == PointerEventType.Press && e.button == PointerButton.Secondary
        val releaseSecondary =
            e.type == PointerEventType.Release && e.button == PointerButton.Secondary
        // A move while the right button is held matches only isSecondaryPressed, so drags with the
        // right button are swallowed too.
        if (press || e.buttons.isSecondaryPressed || releaseSecondary) {
            e.changes.forEach { it.consume() }
        }
        // A secondary press while the primary button is held is still consumed, but no callback
        // runs.
        if (press && !e.buttons.isPrimaryPressed) right.value()
    }
}
