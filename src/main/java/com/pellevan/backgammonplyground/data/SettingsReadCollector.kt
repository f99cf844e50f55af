/*
 * Adapts a Settings collector to take Preferences, turning each emitted snapshot into Settings
 * with store.read before passing it downstream.
 */
package com.pellevan.backgammonplyground.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SettingsReadCollector(
    private val downstream: FlowCollector<Settings>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        return downstream.emit(store.read(value))
    }
}
