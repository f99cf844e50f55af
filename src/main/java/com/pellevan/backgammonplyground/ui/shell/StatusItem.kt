/*
 * Observable fields of one status slot, namely its text, an optional progress ratio and an
 * optional stop action, each recomposing its readers when set.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One slot on the status board. */
class StatusItem {
    var text by mutableStateOf("")

    // Progress ratio, or null when none is reported.
    var progress by mutableStateOf<Float?>(null)

    var onStop by mutableStateOf<(() -> Unit)?>(null)
}
