/*
 * These functions tie keyboard handling to composable lifetimes. BackHandler and KeyHandler each
 * register a handler while enabled and unregister it when the effect is disposed. A handler
 * therefore stays active only while its composable is on screen and enabled.
 */
package com.pellevan.backgammonplyground

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.KeyEvent

// Esc-key back handler. Registers onBack on the EscapeStack from LocalEscape while enabled;
// falls back to the platform BackHandler when no EscapeStack is provided.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val escape = LocalEscape.current
    if (escape == null) {
        androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
        return
    }
    // rememberUpdatedState lets the registered lambda always call the newest onBack without
    // re-registering on recomposition, which keeps the handler's position in the stack stable.
    val current = rememberUpdatedState(onBack)
    DisposableEffect(escape, enabled) {
        val h: () -> Unit = { current.value() }
        // Toggling enabled disposes the old effect, so re-enabling pushes the handler back onto
        // the top of the stack.
        if (enabled) escape.add(h)
        onDispose { escape.remove(h) }
    }
}

// Registers onKey with KeyActions while enabled; onKey returns true to consume the event.
@Composable
fun KeyHandler(enabled: Boolean = true, onKey: (KeyEvent) -> Boolean) {
    val current = rememberUpdatedState(onKey)
    DisposableEffect(enabled) {
        val h: (KeyEvent) -> Boolean = { current.value(it) }
        if (enabled) KeyActions.add(h)
        onDispose { KeyActions.remove(h) }
    }
}

// Whether the layout is landscape; true when not provided.
val LocalLandscape = compositionLocalOf { true }

// Esc handler stack used by BackHandler; null when not provided.
val LocalEscape = compositionLocalOf<EscapeStack?> { null }
