/*
 * Hands the window's close-button request to whichever close action the Compose state holds when
 * it fires.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.State
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Runs the current close action when the window's close button is pressed. The action
 *  is read from [close] at that moment, so the latest one is always used. */
internal class CloseOnWindowClosing(
    private val close: State<() -> Unit>,
) : WindowAdapter() {
    /**
     * Only the closing request is handled; every other window event keeps the adapter's empty
     * default.
     */
    override fun windowClosing(e: WindowEvent) {
        close.value()
    }
}
