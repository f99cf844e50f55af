package com.pellevan.backgammonplyground.core

/**
 * Rules for picking the positions of a game quiz.
 */
data class GameQuizRules(
    val stops: Set<GameQuizStop> = setOf(GameQuizStop.WRONG),

    /** Level used for "Close decisions". */
    val closeLevel: GameQuizLevel = GameQuizLevel.ERROR,
    val closeCustom: Float = 0.030f,
    /** Level used for "Errors in the game". */
    val wrongLevel: GameQuizLevel = GameQuizLevel.ERROR,
    val wrongCustom: Float = 0.050f,

    val side: GameQuizSide = GameQuizSide.BOTH,
    val cube: Boolean = true,

    /** Maximum number of positions. */
    val limit: Int = 10,
    val priority: GameQuizPriority = GameQuizPriority.BIGGEST,
    val order: GameQuizOrder = GameQuizOrder.GAME,
)
