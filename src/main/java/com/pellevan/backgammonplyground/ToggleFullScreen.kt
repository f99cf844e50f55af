/*
 * Adapts the WindowState toggle into a no-argument function for use as a callback.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/** Toggles full screen. */
internal class ToggleFullScreen(private val state: WindowState) : () -> Unit {
    override operator fun invoke() = toggleFullScreen(state)
}

/** Switches the window between full screen and a floating window. */
internal fun toggleFullScreen(state: WindowState) {
    state.placement =
        if (state.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating
        else WindowPlacement.Fullscreen
}
