/*
 * Keeps a coroutine suspended until it is cancelled, then reads the shared finished flag to decide
 * whether an unfinished search must be stopped at once.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.AppLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.awaitCancellation

/**
 * Waits until cancelled; if the run it guards had not finished by then,
 * logs the reason and stops the engine at once.
 */
internal suspend fun guardUnwatched(finished: Ref.BooleanRef, a: EngineActivity?, e: SearchEngine) {
    try {
        awaitCancellation()
    } catch (t: Throwable) {
        if (!finished.element) {
            AppLog.i("Search stopped: its caller went away (${a?.what ?: "background search"})")
            e.stopNow()
        }
        // Rethrowing keeps the cancellation propagating to the parent scope.
        throw t
    }
}
