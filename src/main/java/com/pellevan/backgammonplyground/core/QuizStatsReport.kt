package com.pellevan.backgammonplyground.core

/**
 * The headline numbers of the quiz report: tallies overall, by decision type and by
 * match/money play, the average error, daily history, streaks, folders, missed positions and labels.
 */
data class QuizStatsReport(
    val total: QuizTally,
    val checker: QuizTally,
    val cube: QuizTally,
    val match: QuizTally,
    val money: QuizTally,
    val averageError: Double?,
    val days: List<QuizDay>,
    val streak: Int,
    val bestStreak: Int,
    val folders: List<QuizFolderStat>,
    val missed: List<QuizMissed>,
    val labels: List<QuizLabelStat> = emptyList(),
)
