/*
 * Turns a cap choice into a suspending request answered through a shared Compose state.
 */
package com.pellevan.backgammonplyground.ui.sync

import androidx.compose.runtime.MutableState
import com.pellevan.backgammonplyground.data.sync.CapChoice
import kotlinx.coroutines.CompletableDeferred

/** Publishes the question in the receiver, waits for the answer, then clears the receiver to null. */
private suspend fun MutableState<Pair<Pair<Int, Int>, CompletableDeferred<CapChoice>>?>.requestCapChoice(total: Int, max: Int): CapChoice {
    val answer = CompletableDeferred<CapChoice>()
    // The state holds ((total, max), answer) until whoever observes it completes the deferred with
    // a choice.
    value = (total to max) to answer
    return try {
        answer.await()
    } finally {
        value = null
    }
}
