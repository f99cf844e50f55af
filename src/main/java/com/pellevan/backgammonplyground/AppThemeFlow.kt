/*
 * Turns a Settings flow into a flow of its appTheme values by wrapping each downstream collector
 * in AppThemeCollector.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppThemeFlow(
    private val upstream: Flow<Settings>,
) : Flow<AppTheme> {
    override suspend fun collect(collector: FlowCollector<AppTheme>) =
        upstream.collect(AppThemeCollector(collector))
}
