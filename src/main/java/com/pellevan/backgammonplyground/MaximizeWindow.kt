/*
 * Changes placement on the shared WindowState, which the Compose window observes and applies to
 * its frame.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/** Maximises the window. */
internal class MaximizeWindow(private val state: WindowState) {
    suspend operator fun invoke() {
        state.placement = WindowPlacement.Maximized
    }
}
