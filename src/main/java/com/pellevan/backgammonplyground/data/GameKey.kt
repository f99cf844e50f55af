/*
 * Pairs a match id with a game number to identify one game by value.
 */
package com.pellevan.backgammonplyground.data

data class GameKey(
    val matchId: Long,
    val number: Int
)
