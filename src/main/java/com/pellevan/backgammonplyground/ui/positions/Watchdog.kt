/*
 * A one-shot timer that logs pending engine work and sets taking.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.AppLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** After a minute of waiting, logs which engine calls are running or queued and flags the wait in the state. */
private suspend fun QuizViewModel.watchdog(what: String) {
    // If the caller cancels this coroutine during the delay, nothing is logged.
    delay(60_000)
    // An empty activity list is logged as "none".
    val jobs = app.engine.activity.value.joinToString { it.kind.name }.ifEmpty { "none" }
    AppLog.i("Quiz: still waiting after 60 s: $what; engine calls running or queued: $jobs")
    _state.update { it.copy(taking = true) }
}
