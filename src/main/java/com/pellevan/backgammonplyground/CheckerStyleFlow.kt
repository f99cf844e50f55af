/*
 * Turns a Settings flow into a flow of its checkerStyle values. Every collect call wraps the
 * collector in a new CheckerStyleCollector.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.CheckerStyle
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CheckerStyleFlow(
    private val upstream: Flow<Settings>,
) : Flow<CheckerStyle> {
    override suspend fun collect(collector: FlowCollector<CheckerStyle>) =
        upstream.collect(CheckerStyleCollector(collector))
}
