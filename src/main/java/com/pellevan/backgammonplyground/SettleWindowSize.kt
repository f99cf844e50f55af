/*
 * Waits, then stores the window size into a shared holder that QuitAction also passes on;
 * cancellation during the wait leaves the holder unchanged.
 */
package com.pellevan.backgammonplyground

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** After a two-second wait, records the window's current size as the
 *  settled size. */
internal class SettleWindowSize(
    private val settled: Ref.ObjectRef<DpSize?>,
    private val state: WindowState,
) {
    suspend operator fun invoke() {
        delay(2_000)
        settled.element = state.size
    }
}
