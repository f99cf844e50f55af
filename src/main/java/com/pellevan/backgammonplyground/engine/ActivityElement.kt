/*
 * Coroutine context element that stores an EngineActivity under its companion Key; being private,
 * it is usable only within this file.
 */
package com.pellevan.backgammonplyground.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Carries the activity through the coroutine context. */
private class ActivityElement(val activity: EngineActivity) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ActivityElement>
}
