/*
 * Suspending bridge that forwards a learned-position trim to the positions store.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Trims the learned positions to [v]. */
suspend fun trimLearned(app: PlyGroundApp, v: Int) {
    // v is passed on without any checks here.
    app.positions.trimLearned(v)
}
