/*
 * Carries the engine, separate checker and cube depths, and two flags: wholeMatch (default off)
 * and cpu (default on).
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.Depth
import com.pellevan.backgammonplyground.core.EngineKind

data class ReanalyzeRequest(
    val engine: EngineKind,
    val checker: Depth,
    val cube: Depth,
    val wholeMatch: Boolean = false,
    val cpu: Boolean = true,
)
