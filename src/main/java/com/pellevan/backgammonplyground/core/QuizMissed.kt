package com.pellevan.backgammonplyground.core

/** A position with its missed and answered counts. */
data class QuizMissed(val positionId: Long, val missed: Int, val answered: Int)
