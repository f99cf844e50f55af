/*
 * Context element carrying no data; its presence under Key flags a coroutine as background engine
 * work.
 */
package com.pellevan.backgammonplyground.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Marks a coroutine as background engine work, declared in its context. */
class BackgroundRun : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<BackgroundRun>
}
