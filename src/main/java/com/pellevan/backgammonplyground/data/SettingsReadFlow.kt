/*
 * Turns a Preferences flow into a Settings flow; each collect collects upstream once, wrapping the
 * given collector so every snapshot is read through the store.
 */
package com.pellevan.backgammonplyground.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsReadFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Settings> {
    override suspend fun collect(collector: FlowCollector<Settings>) {
        upstream.collect(SettingsReadCollector(collector, store))
    }
}
