/*
 * Recasts a player-1 record as player 0's: board sides swap, any cube owner but -1 flips, and the
 * score list reverses; player-0 records come back as they are.
 */
package com.pellevan.backgammonplyground.core

/** The record as seen by player 0: board sides, cube owner and score are swapped. */
fun DecisionRecord.turned(): DecisionRecord {
    if (player == 0) return this

    val swapped = Board.fromSides(
        IntArray(25) { board.count(1, it) },
        IntArray(25) { board.count(0, it) },
    )
    return copy(
        player = 0,
        board = swapped,
        cube = if (cube.owner == -1) cube else cube.copy(owner = Player.other(cube.owner)),
        score = score.reversed(),
    )
}
