package com.pellevan.backgammonplyground.ui.positions

/** A saved answer's text and its error. */
data class SavedAnswerNote(
    val text: String,
    val error: Float,
)
