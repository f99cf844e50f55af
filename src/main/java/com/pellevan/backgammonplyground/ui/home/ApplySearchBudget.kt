/*
 * Copies the budget's ms value into the idle-search field of settings through one update.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Write an idle-search budget into settings. */
internal suspend fun applySearchBudget(app: PlyGroundApp, budget: AnalysisBudget) {
    app.settings.update { it.copy(idleSearchSeconds = budget.ms) }
}
