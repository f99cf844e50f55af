/*
 * Updates the app settings so they record the current build as already seen.
 */
package com.pellevan.backgammonplyground.ui.shell

import com.pellevan.backgammonplyground.PlyGroundApp

/** Records the current build as seen. */
internal suspend fun markSeen(app: PlyGroundApp) =
    app.settings.update {
        // Only welcomeSeen changes; every other setting is copied from the current value.
        it.copy(
            welcomeSeen = "0.5.1 (A0.10.9)",
        )
    }
