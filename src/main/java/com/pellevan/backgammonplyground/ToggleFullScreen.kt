/*
 * Adapts the WindowState toggle into a no-argument function for use as a callback.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.window.WindowState

/** Toggles full screen. */
private class ToggleFullScreen(private val state: WindowState) : () -> Unit {
    override operator fun invoke() = toggleFullScreen(state)
}
