/*
 * Pairs a saved position with a quiz result in one value.
 */
package com.pellevan.backgammonplyground.ui.positions

import com.pellevan.backgammonplyground.data.SavedPosition

data class QuizCard(val position: SavedPosition, val result: QuizResult)
