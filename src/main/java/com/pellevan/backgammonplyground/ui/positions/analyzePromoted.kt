package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings

/**
 * Analyzes a just-promoted card's position for the quiz, keeping the moves the card asks to keep.
 */
private suspend fun QuizViewModel.analyzePromoted(
    card: SavedPosition,
    s: Settings,
): PositionAnalysis = analyzeForQuiz(app, card.position, s, keepMoves(card))
