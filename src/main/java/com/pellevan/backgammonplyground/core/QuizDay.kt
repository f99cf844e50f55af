package com.pellevan.backgammonplyground.core

// A day's quiz results.
data class QuizDay(val day: Long, val tally: QuizTally)
