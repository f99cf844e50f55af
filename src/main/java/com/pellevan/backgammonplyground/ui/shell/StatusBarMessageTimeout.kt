/*
 * Sets the message, waits eight seconds, then clears it; cancelling the coroutine during the wait
 * leaves the message showing.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Show a transient Status Bar [message] and clear it again after eight seconds. */
suspend fun StatusBarMessageTimeout(message: MutableState<String?>, text: String) {
    message.value = text
    delay(8000)
    message.value = null
}
