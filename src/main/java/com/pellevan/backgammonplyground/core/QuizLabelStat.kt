package com.pellevan.backgammonplyground.core

/**
 * A label with its quiz tally; [inLibrary] is a count of the label's
 * questions in the library.
 */
data class QuizLabelStat(val label: String, val tally: QuizTally, val inLibrary: Int)
