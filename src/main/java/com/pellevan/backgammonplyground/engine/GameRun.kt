/*
 * Defines a context element whose companion Key lets code look it up with
 * coroutineContext[GameRun].
 */
package com.pellevan.backgammonplyground.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that marks a coroutine as part of a game run.
 */
class GameRun : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<GameRun>
}
