/*
 * The order only affects presentation: GAME sorts by game then move index, and RANDOM shuffles.
 */
package com.pellevan.backgammonplyground.core

/** The session's order, decided after the cut: as in the game (game and move order), or
 *  shuffled. */
enum class GameQuizOrder(val label: String) {
    GAME("As in the game"),
    RANDOM("Random");
}
