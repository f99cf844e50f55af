/*
 * Writes a quiz spec into the app settings through one update call that changes only the stored
 * quiz code.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp

/**
 * Stores [spec] as the current game quiz code in the settings.
 */
internal suspend fun applyQuizSpec(app: PlyGroundApp, spec: GameQuizSpec) {
    app.settings.update {
        // copy keeps every other settings field as it was.
        it.copy(
            gameQuiz = spec.encode(),
        )
    }
}
