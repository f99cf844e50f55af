/*
 * Turns a Settings flow into a flow of its errorUnit values. Every collect call wraps the
 * collector in ErrorUnitCollector.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.ErrorUnit
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ErrorUnitFlow(
    private val upstream: Flow<Settings>,
) : Flow<ErrorUnit> {
    override suspend fun collect(collector: FlowCollector<ErrorUnit>) =
        upstream.collect(ErrorUnitCollector(collector))
}
