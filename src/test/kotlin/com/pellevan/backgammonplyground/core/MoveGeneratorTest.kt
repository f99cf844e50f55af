package com.pellevan.backgammonplyground.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MoveGeneratorTest {

    private fun side(vararg pointCounts: Pair<Int, Int>) = IntArray(25).also { s ->
        for ((p, n) in pointCounts) s[p] = n
    }

    @Test
    fun openingRollGivesOnePlayPerResultingBoard() {
        val moves = MoveGenerator.legalMoves(Board.INITIAL, 0, 3, 1)
        val boards = moves.map { Board.INITIAL.applyMove(0, it) }
        assertEquals(boards.size, boards.toSet().size)
        assertTrue(moves.all { m -> m.steps.size == 2 })
        assertTrue(Move(listOf(Step(7, 4), Step(5, 4))) in moves)
    }

    @Test
    fun checkerOnTheBarMustEnterFirstAndBlockedEntryPlaysNothing() {
        // Human on the bar; the computer holds its home board but for its 4-point, so only a 4 enters.
        val human = side(24 to 1, 5 to 14)
        val cpu = side(0 to 2, 1 to 2, 2 to 2, 4 to 2, 5 to 2, 12 to 5)
        val board = Board.fromSides(human, cpu)
        val moves = MoveGenerator.legalMoves(board, 0, 4, 6)
        assertTrue(moves.isNotEmpty())
        assertTrue(moves.all { it.steps.first() == Step(24, 20) })
        val blocked = MoveGenerator.legalMoves(board, 0, 6, 6)
        assertEquals(listOf(Move.NONE), blocked)
    }

    @Test
    fun onlyOneDiePlayableMeansTheHigherOne() {
        // A lone checker on the 4-point with 6-5: either die bears it off, and the 6 must be used.
        val human = side(3 to 1)
        val board = Board.fromSides(human, side(12 to 15))
        val moves = MoveGenerator.legalMoves(board, 0, 6, 5)
        assertEquals(1, moves.size)
        assertEquals(1, board.applyMove(0, moves.single()).off(0) - board.off(0))
    }
}
