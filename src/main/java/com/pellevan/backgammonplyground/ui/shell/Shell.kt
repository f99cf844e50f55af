/*
 * Shared shell pieces: the start route name, the mapping from the route being returned to onto the
 * up button's text, and the composition local carrying ShellState, which throws if read without a
 * provider.
 */
package com.pellevan.backgammonplyground.ui.shell

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Start-screen nav route. */
const val START_ROUTE = "start"

/**
 * The up button's label, derived from the route it returns to. `previous` is the entry the tap
 * returns to.
 */
fun backLabel(previous: String?): String = when {
    previous == "game" -> "Back to game"
    previous == START_ROUTE -> "Back to start"
    // The checks run in order, and a null route fails every one, so it yields plain "Back".
    previous?.startsWith("review/") == true -> "Back to review"
    previous?.startsWith("positions/quiz/") == true -> "Back to quiz"
    else -> "Back"
}

/** The shell state provided to screens. */
val LocalShell: ProvidableCompositionLocal<ShellState> = staticCompositionLocalOf<ShellState> { error("No shell") }
