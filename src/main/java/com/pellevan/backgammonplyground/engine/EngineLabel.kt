/*
 * Tags an engine coroutine with a description and with preemption flags. It is put into the
 * coroutine context so that code can read it with `coroutineContext[EngineLabel]`. The preempted
 * flag is volatile so that a change made from another thread is seen.
 */
package com.pellevan.backgammonplyground.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks an engine child task with a short description of what it computes.
 */
class EngineLabel(
    /** Human-readable summary of the task's work. */
    val what: String,
    val owned: Boolean = false,
    /** May be preempted to free its engine for other work. */
    val preemptible: Boolean = false,
    /** Preempts [preemptible] tasks when it runs. */
    val preempts: Boolean = false,
) : AbstractCoroutineContextElement(EngineLabel) {

    /** Set once this task has been preempted. */
    @Volatile var preempted = false

    companion object Key : CoroutineContext.Key<EngineLabel>
}
