package com.pellevan.backgammonplyground.core

/** A folder with its quiz tally and optional id. */
data class QuizFolderStat(val name: String, val tally: QuizTally, val id: Long? = null)
