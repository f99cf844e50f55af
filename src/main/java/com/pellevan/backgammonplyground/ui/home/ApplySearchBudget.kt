/*
 * Copies the budget's ms value into the analysis budget of settings through one update.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Write an analysis budget into settings. */
internal suspend fun applySearchBudget(app: PlyGroundApp, budget: AnalysisBudget) {
    app.settings.update { it.copy(analysisBudget = budget.ms) }
}
