/*
 * Builds a plain-text report from an XGID string and its analysis lines. The report holds the
 * score, an ASCII board, pip counts, the cube state and who must act, then a checker-play list or
 * a cube-decision block, then an attribution line. `of` parses the position once and passes the
 * setup to `score` and `board`. The analysis lines are split into note lines, which carry the cube
 * probabilities, and move lines. A leading digit in the first move line sends the move lines to
 * `plays`; otherwise they go to `cube`. Numbers are formatted with Locale.ROOT, so the decimal
 * separator is always a dot.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.core.Player
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.PositionSetup
import java.util.Locale

/**
 * Renders a position as a plain-text board listing followed by its analysis.
 */
object PositionText {
    /** Attribution label. */
    val PROGRAM: String = "Backgammon PlyGround 0.5.1 (A0.10.9)"

    /**
     * Index 0 gives X and every other value gives O, so the callers must screen out an owner of -1
     * themselves.
     */
    private fun side(player: Int) = if (player == 0) "X" else "O"

    /** Text for the position `xgid` with its analysis lines. */
    fun of(
        xgid: String,
        lines: List<PositionShare.Line>,
        analysisLabel: String?,
        program: String,
    ): String {
        val s = PositionIds.parseXgid(xgid)
        val me = side(s.onRoll)
        val you = side(Player.other(s.onRoll))
        val out = mutableListOf(xgid, "")
        out += score(s)
        out += board(s)
        val pipX = s.board.pipCount(0)
        val pipO = s.board.pipCount(1)
        val pips = "Pip count  X: $pipX  O: $pipO"
        // In a match the score is appended: a score of [3, 1] in a 7-point match adds "X-O:
        // 3-1/7".
        out += if (s.matchLength > 0) "$pips X-O: ${s.score[0]}-${s.score[1]}/${s.matchLength}" else pips
        // The owner is named only when the cube is above 1 and has an owner that is not -1, so a
        // centred cube prints just its value.
        out += "Cube: ${s.cube.value}" +
            ((if (s.cube.value > 1 && s.cube.owner != -1) ", ${side(s.cube.owner)} own cube" else ""))
        out += when {
            s.doubled -> "$me doubles, $you to take or pass"
            // The higher die is printed first, so a 3 and a 5 read "53".
            s.dice != null -> "$me to play ${maxOf(s.dice.d1, s.dice.d2)}${minOf(s.dice.d1, s.dice.d2)}"
            else -> "$me on roll, cube action"
        }
        out += ""
        // Note lines only carry the cube probabilities; the rest are plays or cube actions.
        val moves = lines.filter { !it.note }
        val cubeProbs = lines.firstOrNull { it.note }?.probs
        if (moves.isNotEmpty()) {
            // Play texts begin with a rank such as "1. "; cube texts begin with words. Doubling
            // counts as available when a double is already offered, or outside the Crawford game
            // when the opponent does not own the cube.
            out += if (moves.first().text.firstOrNull()?.isDigit() == true)
                plays(moves)
            else
                cube(moves, cubeProbs, s.doubled || (!s.crawford && s.cube.owner != Player.other(s.onRoll)))
            out += ""
        }
        // Null entries are dropped, so a missing label leaves no empty field between the commas.
        out += listOf(
            program,
            analysisLabel,
            if (s.matchLength > 0) "MET: Kazaross XG2" else null,
        ).filterNotNull().joinToString(", ")
        return out.joinToString("\n") + "\n"
    }

    /**
     * Always exactly one line: a match score with an optional Crawford note, or a money game with
     * an optional Jacoby note.
     */
    private fun score(s: PositionSetup): List<String> = listOf(
        if (s.matchLength > 0)
            "Score is X:${s.score[0]} O:${s.score[1]} ${s.matchLength} pt.(s) match." +
                (if (s.crawford) " Crawford game." else "")
        else "Money game" + (if (s.jacoby) ", Jacoby rule." else ".")
    )

    /** ASCII board: points 13-24 in the top half, 1-12 in the bottom half. */
    fun board(s: PositionSetup): List<String> {
        val b = s.board
        fun x(p: Int) = b.count(0, p - 1)
        // O's counts are mirrored into X's numbering, so X's point 1 is O's index 23.
        fun o(p: Int) = b.count(1, 24 - p)
        // Column of point p in a row string.
        fun col(p: Int): Int {
            val slot = when {
                // Slots 0-5 fill the left half and slots 6-11 the right half. In the top half p=24
                // maps to slot 0 (column 3) and p=13 to slot 11 (column 41). In the bottom half
                // p=1 maps to slot 0 and p=7 to slot 6 (column 26).
                p >= 13 -> if (p >= 19) 24 - p else 18 - p + 6
                p <= 6 -> p - 1
                else -> p - 7 + 6
            }
            return if (slot < 6) 3 + 3 * slot else 26 + 3 * (slot - 6)
        }
        // Border line with each point number right-justified at its column.
        fun edge(top: Boolean): String {
            // 44 characters, the same width as the row template, so column 41 and its two-digit
            // labels fit.
            val c = CharArray(44) { '-' }
            c[0] = ' '
            c[1] = '+'
            c[43] = '+'
            for (p in if (top) 13..24 else 1..12) {
                val label = p.toString()
                // Right-justified: "13" at column 41 fills columns 40 and 41.
                val at = col(p) - label.length + 1
                for (i in label.indices) c[at + i] = label[i]
            }
            return String(c)
        }
        val rows = mutableListOf(edge(true))
        fun put(row: CharArray, at: Int, n: Int, r: Int, mark: Char) {
            // Row r shows checker number r+1, so a pile of 2 marks rows 0 and 1 only.
            if (n <= r) return
            // On the fifth row a pile taller than five shows its count, right-justified at the column.
            if (r == 4 && n > 5) {
                val t = n.toString()
                for (i in t.indices) row[at - t.length + 1 + i] = t[i]
            } else row[at] = mark
        }
        repeat(5) { r ->
            val row = " |                  |   |                  |".toCharArray()
            for (p in 13..24) {
                put(row, col(p), x(p), r, 'X'); put(row, col(p), o(p), r, 'O')
            }
            // Column 22 is the middle of the three-character bar strip. O's index-24 count is
            // drawn in the top half and X's in the bottom half.
            put(row, 22, b.count(1, 24), r, 'O')
            rows += String(row)
        }
        rows += " |                  |BAR|                  |"
        // The rows run from 4 down to 0, so the bottom half's piles grow upward from its lower
        // edge.
        for (r in 4 downTo 0) {
            val row = " |                  |   |                  |".toCharArray()
            for (p in 1..12) {
                put(row, col(p), x(p), r, 'X'); put(row, col(p), o(p), r, 'O')
            }
            put(row, 22, b.count(0, 24), r, 'X')
            rows += String(row)
        }
        rows += edge(false)
        return rows
    }

    /** Signed three-decimal equity. */
    private fun eq(v: Float) = java.lang.String.format(Locale.ROOT, "%+.3f", v)

    /** Two-decimal percentage. */
    private fun pct(v: Float) = java.lang.String.format(Locale.ROOT, "%.2f%%", v * 100)

    /** Probabilities as [win, win gammon, win backgammon, lose gammon, lose backgammon]. */
    private fun chances(p: List<Float>) =
        Pair("${pct(p[0])} (G:${pct(p[1])} B:${pct(p[2])})",
            "${pct(1 - p[0])} (G:${pct(p[3])} B:${pct(p[4])})")

    /**
     * Checker plays: rank, depth, move and equity per line, followed by the
     * chances when present; entries are separated by blank lines.
     */
    private fun plays(rows: List<PositionShare.Line>): List<String> = buildList {
        for (l in rows) {
            // "1. 8/5 6/5" splits into rank "1" and move "8/5 6/5".
            val rank = l.text.substringBefore(". ")
            val move = l.text.substringAfter(". ")
            val depth = l.depth ?: ""
            // A zero difference, as on the best line, prints no bracketed difference.
            val diff = if (l.diff == 0f) "" else " (${eq(l.diff)})"
            add("    %s. %-11s %-28s eq:%s%s".format(Locale.ROOT, rank, depth, move, eq(l.equity), diff))
            l.probs?.let {
                val (p, op) = chances(it)
                add("      Player:   $p")
                add("      Opponent: $op")
            }
            add("")
        }
        // Removes the blank line after the last entry; `of` adds its own separator.
        if (isNotEmpty()) removeAt(lastIndex)
    }

    /**
     * Cube decision: optional winning chances, the cubeful equity of each
     * action, and the best cube action.
     */
    private fun cube(rows: List<PositionShare.Line>, probs: List<Float>?, mayDouble: Boolean): List<String> = buildList {
        probs?.let {
            val (p, op) = chances(it)
            add("Player Winning Chances:   $p")
            add("Opponent Winning Chances: $op")
            add("")
        }
        add("Cubeful Equities:")
        // "Double, take" becomes "Double/Take".
        val names = rows.map { it.text.replace(", take", "/Take").replace(", pass", "/Pass") }
        // `of` calls this only with a non-empty list, so maxOf always has a value. The padding of
        // width+1 covers the added colon and keeps the equities in one column.
        val width = names.maxOf { it.length } + 1
        rows.forEachIndexed { i, l ->
            val diff = if (l.diff == 0f) "" else " (${eq(l.diff)})"
            add("       %-${width + 1}s  %s%s".format(Locale.ROOT, "${names[i]}:", eq(l.equity), diff))
        }
        add("")
        add("Best Cube action: " + if (mayDouble) best(rows) else "Cube not available")
    }

    /** Best cube action from the three cube lines, else the text of the highest-equity line. */
    private fun best(rows: List<PositionShare.Line>): String {
        val by = rows.associateBy { it.text }
        val nd = by["No double"]
        val dt = by["Double, take"]
        val dp = by["Double, pass"]
        if (nd != null && dt != null && dp != null) {
            // With ND 0.5, DT 0.6 and DP 1.0: take is chosen, 0.6 > 0.5, so the result is Double /
            // Take. With ND 1.2, DT 1.3 and DP 1.0: pass is chosen, 1.0 ≤ 1.2, so the result is
            // Too good / Pass.
            val take = dt.equity <= dp.equity
            val dbl = minOf(dt.equity, dp.equity)
            return if (dbl > nd.equity) (if (take) "Double / Take" else "Double / Pass")
            else (if (take) "No double / Take" else "Too good / Pass")
        }
        // Used when any of the three named lines is missing.
        return rows.maxBy { it.equity }.text
    }
}
