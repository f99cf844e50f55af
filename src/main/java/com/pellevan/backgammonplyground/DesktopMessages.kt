/*
 * A single shared stream of plain text messages for the whole app.
 */
package com.pellevan.backgammonplyground

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

// App-wide message channel. No replay; up to 8 pending messages are buffered and the oldest is
// dropped when the buffer is full, so emitters never suspend.
object DesktopMessages {
    /**
     * If no collector is active, an emitted message is discarded rather than buffered.
     */
    val flow = MutableSharedFlow<String>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
