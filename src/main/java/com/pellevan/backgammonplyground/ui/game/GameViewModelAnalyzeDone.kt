package com.pellevan.backgammonplyground.ui.game

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.engine.SearchEngine

// Uses the background engine slot when two slots are available, otherwise the shared one.
internal suspend fun GameViewModel.runAnalysis(work: (SearchEngine) -> DecisionRecord): DecisionRecord =
    if (engineService.twoSlots) engineService.runBackground(work) else engineService.run(block = work)
