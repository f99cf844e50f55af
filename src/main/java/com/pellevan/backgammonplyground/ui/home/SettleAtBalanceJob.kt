/*
 * Suspending bridge from the home screen to the positions store's balance settling, taking two
 * options from settings.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.Settings

/** Settles the positions at balance [v], using the quiz-learned flag and
 * learned-keep value from [s]. The companion is [trimLearned]. */
suspend fun settleAtBalance(app: PlyGroundApp, v: Int, s: Settings) {
    // Both settings values are read once, when this call is made.
    app.positions.settleAtBalance(v, s.quizLearned, s.learnedKeep)
}
