/*
 * Generates legal backgammon moves: singleSteps lists what one die allows, sequences recurses
 * through every dice order on successive boards, and legalMoves keeps one Move per distinct
 * resulting board. Points count down from 23 in the mover's numbering, 24 being the bar and -1
 * off.
 */
package com.pellevan.backgammonplyground.core

import java.util.LinkedHashMap

object MoveGenerator {

    /** All single steps available for a given die. */
    fun singleSteps(board: Board, player: Int, die: Int): List<Step> {
        val out = mutableListOf<Step>()
        val opp = Player.other(player)
        // While any checker is on the bar only its entry is offered; a 3 enters on point 21.
        if (board.bar(player) > 0) {
            val to = 24 - die
            if (isOpen(board, opp, to)) out += Step(BAR, to)
            return out
        }
        val home = board.allHome(player)
        val hi = board.highestPoint(player)
        for (p in 23 downTo 0) {
            if (board.count(player, p) == 0) continue
            val to = p - die
            if (to >= 0) {
                if (isOpen(board, opp, to)) out += Step(p, to)
            } else if (home && (to == -1 || p == hi)) {
                out += Step(p, -1)
            }
        }
        return out
    }

    // A point is open when bearing off (-1) or the opponent holds fewer than two checkers there.
    private fun isOpen(board: Board, opp: Int, point: Int): Boolean =
        point == -1 || board.count(opp, 23 - point) < 2

    /**
     * One die-consumption path: the steps taken and the dice they
     * consumed, index-aligned. Dead-end prefixes leave the forfeited
     * dice out.
     */
    data class Sequence(val steps: List<Step>, val dice: List<Int>)

    /** Maximal die-consumption line — the backgammon rule. */
    fun sequences(board: Board, player: Int, d1: Int, d2: Int): List<Sequence> {
        val diceList = if (d1 == d2) List(4) { d1 } else listOf(d1, d2)
        val all = mutableListOf<Sequence>()
        for (order in if (d1 == d2) listOf(diceList) else listOf(listOf(d1, d2), listOf(d2, d1))) {
            fun rec(i: Int, b: Board, acc: List<Step>) {
                val opts = if (i < order.size) singleSteps(b, player, order[i]) else emptyList()
                if (opts.isEmpty()) {
                    // Blocked or out of dice: the path is stored with just the dice it used.
                    all += Sequence(acc, order.subList(0, i))
                    return
                }
                for (s in opts) rec(i + 1, b.applyStep(player, s), acc + s)
            }
            rec(0, board, emptyList())
        }
        /* Maximal = most steps. */
        val maxLen = all.maxOf { it.steps.size }
        var result = all.filter { it.steps.size == maxLen }
        // only one die playable: the bigger one must be used if possible
        if (d1 != d2 && maxLen == 1) {
            val big = maxOf(d1, d2)
            val withBig = result.filter { it.dice[0] == big }
            if (withBig.isNotEmpty()) result = withBig
        }
        /**
         * Both orders can yield equal step lists, such as two empty paths or the same checker
         * borne off by either die.
         */
        return result.distinctBy { it.steps }
    }

    /** Legal moves = maximal sequences, deduped by resulting board. */
    fun legalMoves(board: Board, player: Int, d1: Int, d2: Int): List<Move> {
        val seen = LinkedHashMap<Board, Move>()
        for (seq in sequences(board, player, d1, d2)) {
            val move = Move(seq.steps)
            // The first sequence reaching a given board wins, and LinkedHashMap keeps that
            // discovery order.
            seen.putIfAbsent(board.applyMove(player, move), move) // dedupe by resulting board
        }
        return seen.values.toList()
    }
}
