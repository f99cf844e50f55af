/*
 * Filters window key events so only bare key presses reach the shortcut table; the Boolean result
 * tells the caller whether the event was consumed.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.type

/** Single-key shortcuts: key-down with no Ctrl, Alt or Meta pressed,
 *  consumed when KeyActions handles them. */
internal object KeyShortcutFilter : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean =
        e.type == KeyEventType.KeyDown &&
            !e.isCtrlPressed && !e.isAltPressed && !e.isMetaPressed &&
            KeyActions.handle(e)
}
