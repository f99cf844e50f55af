/*
 * Hands clearing work to the chosen kind, suspending until it returns.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Runs the selected [kind] of clearing, passing the optional [days] along. */
internal suspend fun clearData(kind: ClearKind, app: PlyGroundApp, days: Int?) {
    // A null days value is passed through unchanged.
    kind.run(app, days)
}
