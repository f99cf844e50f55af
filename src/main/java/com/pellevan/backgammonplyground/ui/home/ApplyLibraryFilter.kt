/*
 * Writes a library filter into the app settings in its encoded form, or as an empty string when
 * the filter is inactive.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.LibraryFilter
import com.pellevan.backgammonplyground.data.Settings

internal class ApplyLibraryFilter(private val app: PlyGroundApp, private val filter: LibraryFilter) {
    suspend operator fun invoke() {
        app.settings.update { applyFilterTo(filter, it) }
    }

    companion object {
        private fun applyFilterTo(f: LibraryFilter, it: Settings): Settings {
            val active = f.active
            // An inactive filter is never encoded. The copy keeps every other settings field as it
            // was.
            val encoded = if (active) f.encode() else ""
            return it.copy(libraryFilter = encoded)
        }
    }
}
