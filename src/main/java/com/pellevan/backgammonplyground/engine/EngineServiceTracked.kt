/*
 * Runs block in its own scope and waits for any coroutines it launches.
 */
package com.pellevan.backgammonplyground.engine

import kotlinx.coroutines.coroutineScope

internal suspend fun <T> EngineService.tracked(block: suspend () -> T): T =
    coroutineScope { block() }
