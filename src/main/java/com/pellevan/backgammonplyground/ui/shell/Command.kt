/*
 * Wraps an action held in Compose State together with observable enabled, label and checked
 * values, so UI that reads them recomposes when they change.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A published command: the action to run, plus observable state telling whether it can run
 * now and how its button is shown.
 */
class Command(action: State<() -> Unit>) {

    /** Can be run right now. */
    var enabled: Boolean by mutableStateOf(true)

    /** Shown on the button; null when there is no label. */
    var label: String? by mutableStateOf(null)

    /** Toggle state: true for on, false for off, null for an ordinary action. */
    var checked: Boolean? by mutableStateOf(null)

    /**
     * Kept as State so run always invokes the current lambda, even after its holder replaces it.
     */
    private val action: State<() -> Unit> = action

    /** Invokes the current action. */
    fun run() = action.value.invoke()
}
