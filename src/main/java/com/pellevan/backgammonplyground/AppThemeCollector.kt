/*
 * Passes the appTheme of each received value downstream. The value is cast to Settings, so any
 * other type throws ClassCastException.
 */
package com.pellevan.backgammonplyground

import com.pellevan.backgammonplyground.data.AppTheme
import com.pellevan.backgammonplyground.data.Settings

import kotlinx.coroutines.flow.FlowCollector

class AppThemeCollector<T>(
    private val downstream: FlowCollector<AppTheme>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as Settings).appTheme)
}
