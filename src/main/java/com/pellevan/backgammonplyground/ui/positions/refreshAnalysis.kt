package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings

/**
 * Re-analyzes a saved card's position for the quiz with the given settings and returns the
 * refreshed analysis.
 */
private suspend fun QuizViewModel.refreshAnalysis(sp: SavedPosition, s: Settings): PositionAnalysis =
    analyzeForQuiz(app, sp.position, s, keepMoves(sp))
