/*
 * Coroutine context element that stores an EngineActivity under its companion Key, so the steps of
 * a search can find the activity row it belongs to.
 */
package com.pellevan.backgammonplyground.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Carries the activity through the coroutine context. */
internal class ActivityElement(val activity: EngineActivity) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ActivityElement>
}
