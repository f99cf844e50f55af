/*
 * Writes the window's current size and position to WindowPrefs when its disposable effect ends.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.WindowState
import com.pellevan.backgammonplyground.WindowPrefs

/** Saves the window size/position when the composition is disposed. */
internal class SaveWindowOnDispose(
    private val state: WindowState,
    private val name: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Position is read once so that both coordinates are checked against the same value.
        val p = state.position
        // Sizes are truncated to whole units, so 800.6 becomes 800; an unspecified position stores
        // null for both x and y.
        WindowPrefs.save(
            WindowPrefs.Saved(
                width = state.size.width.value.toInt(),
                height = state.size.height.value.toInt(),
                x = if (p.isSpecified) p.x.value.toInt() else null,
                y = if (p.isSpecified) p.y.value.toInt() else null,
                false,
            ),
            name,
        )
    }
}
