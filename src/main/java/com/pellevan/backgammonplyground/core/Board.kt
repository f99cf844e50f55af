/*
 * Holds a two-side backgammon position as an immutable value: queries read the flat array, while
 * applyStep and applyMove copy it and return a new Board. Each side numbers points from its own
 * view, with index 0 one pip from bearing off, so one side's point p is the other's 23 - p.
 */
package com.pellevan.backgammonplyground.core

import kotlinx.serialization.Serializable

const val CHECKERS_PER_SIDE = 15
/**
 * Index 24 holds checkers on the bar; points use 0..23.
 */
const val BAR = 24
const val OFF = -1

/**
 * Immutable board. Cells for both players are stored in one 50-slot array,
 * indexed [player * 25 + point].
 */
@Serializable(with = BoardSerializer::class)
class Board private constructor(private val cells: IntArray) {

    fun count(player: Int, index: Int): Int = cells[player * 25 + index]
    fun bar(player: Int): Int = count(player, BAR)
    fun onBoard(player: Int): Int = (0 until 25).sumOf { count(player, it) }
    fun off(player: Int): Int = CHECKERS_PER_SIDE - onBoard(player)

    /**
     * A checker at index i needs i + 1 pips, and the bar counts 25; the opening position gives
     * 2·24 + 5·13 + 3·8 + 5·6 = 167.
     */
    fun pipCount(player: Int): Int =
        (0 until 25).sumOf { count(player, it) * (it + 1) }

    fun allHome(player: Int): Boolean = (6..BAR).all { count(player, it) <= 0 }

    fun highestPoint(player: Int): Int {
        // Scans from the bar down, so a checker on the bar yields 24; -1 means nothing remains on
        // the board.
        for (i in BAR downTo 0) if (count(player, i) > 0) return i
        return -1
    }

    fun closedOut(player: Int): Boolean {
        if (bar(player) == 0) return false
        val opp = Player.other(player)
        return (0..5).all { count(opp, it) >= 2 }
    }

    /** True when no contact remains between the two sides. */
    fun isRace(): Boolean {
        val myBack = highestPoint(0)
        val oppBack = highestPoint(1)
        if (myBack < 0 || oppBack < 0) return true
        // Player 1's rearmost point in player 0's terms is 23 - oppBack; myBack 10 and oppBack 12
        // give 13 > 12, a race, while myBack 11 gives 12 > 12, contact.
        return (BAR - 1) - myBack > oppBack
    }

    fun applyStep(player: Int, step: Step): Board {
        val c = cells.copyOf()
        val base = player * 25
        val oppBase = Player.other(player) * 25
        require(c[base + step.from] > 0) { "no checker on ${step.from} for player $player" }
        c[base + step.from]--
        if (step.to != OFF) {
            // A lone opposing checker on the landing point is sent to that side's bar before the
            // mover lands.
            val oppIndex = 23 - step.to
            if (c[oppBase + oppIndex] == 1) {
                c[oppBase + oppIndex] = 0
                c[oppBase + BAR]++
            }
            c[base + step.to]++
        }
        return Board(c)
    }

    fun applyMove(player: Int, move: Move): Board =
        move.steps.fold(this) { b, s -> b.applyStep(player, s) }

    fun isHit(player: Int, step: Step): Boolean {
        if (step.to == OFF) return false
        return count(Player.other(player), 23 - step.to) == 1
    }

    fun toList(): List<Int> = cells.toList()

    override fun equals(other: Any?): Boolean =
        other is Board && cells.contentEquals(other.cells)

    override fun hashCode(): Int = cells.contentHashCode()

    override fun toString(): String =
        "Board(human=${cells.copyOfRange(0, 25).toList()}, cpu=${cells.copyOfRange(25, 50).toList()})"

    companion object {
        /** The standard opening position. */
        val INITIAL: Board = run {
            val side = IntArray(25)
            side[23] = 2; side[12] = 5; side[7] = 3; side[5] = 5
            fromSides(side, side)
        }

        fun fromSides(human: IntArray, cpu: IntArray): Board {
            require(human.size == 25 && cpu.size == 25)
            return Board(human + cpu)
        }

        fun fromList(cells: List<Int>): Board {
            require(cells.size == 50)
            return Board(cells.toIntArray())
        }
    }
}
