/*
 * Saves a quiz spec by writing its encoded form into the app settings.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.PlyGroundApp

internal suspend fun saveQuizSpec(app: PlyGroundApp, spec: QuizSpec) {
    app.settings.update { it.copy(quickQuiz = spec.encode()) }
}
