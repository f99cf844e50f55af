package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings

/**
 * Analyzes the answered position for the quiz with the given settings, keeping the moves that
 * [existing] asks to keep.
 */
private suspend fun QuizViewModel.analyzeAnswer(
    position: StudyPosition,
    settings: Settings,
    existing: SavedPosition,
): PositionAnalysis = analyzeForQuiz(app, position, settings, keepMoves(existing))
