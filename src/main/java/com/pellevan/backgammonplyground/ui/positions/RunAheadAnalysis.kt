package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings

/** Analyzes the saved position for the quiz: directly for the main card, else in the background. */
private suspend fun QuizViewModel.runAheadAnalysis(main: Boolean, sp: SavedPosition, s: Settings): PositionAnalysis =
    if (main) analyzeForQuiz(app, sp.position, s, keepMoves(sp))
    else analyzeForQuizInBackground(app, sp.position, s, keepMoves(sp))
