/*
 * Builds match-file text from a list of games. write emits the header from Info, then writeGame
 * lays out each game from the (player, text) pairs of entries, which calls formatMove for checker
 * plays. column decides whether a player's entries go left or right. writeGame pairs the entries
 * into numbered rows, tracking the expected column, the row number and whether a row is still
 * open.
 */
package com.pellevan.backgammonplyground.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Export of games to a plain-text match file: a header, then per game the score line,
 * numbered rows with the left and right player's entries and a "Wins N point(s)" line.
 */
object MatExport {
    /**
     * Every line ends with CR LF, blank ones included.
     */
    private const val NL = "\r\n"

    /**
     * names is indexed by player number, like Game.score; humanFirst puts player 0 in the left
     * column, otherwise player 1 takes it.
     */
    data class Info(val rules: MatchRules, val names: List<String>, val startedAt: Long, val humanFirst: Boolean = false)
    data class Game(val number: Int, val score: List<Int>, val state: GameState)

    /** The column (0 = left, 1 = right) that [player]'s entries go in. */
    private fun column(player: Int, humanFirst: Boolean) =
        if ((player == 1) != humanFirst) 0 else 1

    /** The whole file. Games follow [games] in order, each with its [Game.number]. */
    fun write(info: Info, games: List<Game>): String {
        val out = StringBuilder()
        // startedAt is epoch milliseconds, and the EventDate and EventTime lines use the device's
        // default zone.
        val at: ZonedDateTime = Instant.ofEpochMilli(info.startedAt).atZone(ZoneId.systemDefault())
        // Player 1 of the file is the left column.
        val (left, right) = info.run { names[if (humanFirst) 0 else 1] to names[Player.other(if (humanFirst) 0 else 1)] }
        out.append("; [Site \"Backgammon PlyGround\"]").append(NL)
        out.append("; [Player 1 \"").append(left).append("\"]").append(NL)
        out.append("; [Player 2 \"").append(right).append("\"]").append(NL)
        out.append("; [EventDate \"").append(at.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))).append("\"]").append(NL)
        out.append("; [EventTime \"").append(at.format(DateTimeFormatter.ofPattern("HH.mm"))).append("\"]").append(NL)
        out.append("; [Variation \"Backgammon\"]").append(NL)
        // Crawford is written only for match play and Jacoby only for money play.
        if (!info.rules.isMoney) {
            out.append("; [Crawford \"").append(onOff(info.rules.crawford)).append("\"]").append(NL)
        }
        if (info.rules.isMoney) {
            out.append("; [Jacoby \"").append(onOff(info.rules.jacoby)).append("\"]").append(NL)
        }
        out.append("; [CubeLimit \"").append(if (info.rules.useCube) "1024" else "1").append("\"]").append(NL)
        out.append(NL)
        out.append(" ").append(info.rules.length).append(" point match").append(NL)
        out.append(NL)
        for (game in games) writeGame(out, game, left, right, humanFirst = info.humanFirst)
        return out.toString()
    }

    private fun onOff(b: Boolean): String = if (b) "On" else "Off"

    private fun writeGame(out: StringBuilder, game: Game, left: String, right: String, humanFirst: Boolean) {
        val leftPlayer = if (humanFirst) 0 else 1
        out.append(" Game ").append(game.number).append(NL)
        val scoreL = "$left : ${game.score[leftPlayer]}"
        // The left name and score are padded to 31 characters, so the right player's name always
        // starts in the same column.
        out.append(" ").append(scoreL.padEnd(31)).append(right)
            .append(" : ").append(game.score[Player.other(leftPlayer)]).append(NL)

        val entries = entries(game.state)
        // Starting slot at the first entry's column means the first entry never needs a filler
        // cell.
        var slot = if (entries.isNotEmpty()) column(entries.first().first, humanFirst) else 0
        var pack = 1
        var openRow = false
        for ((player, text) in entries) {
            val entryColumn = column(player, humanFirst)
            // When two entries in a row fall in the same column, a gap is filled. If the left cell
            // was skipped, an empty left cell opens the row. If the right cell was skipped, the
            // row is closed and numbering moves on.
            if (entryColumn != slot) {
                if (slot == 0) { out.append(rowStart(pack, "")); openRow = true }
                else { out.append(NL); pack++; openRow = false }
                slot = entryColumn
            }
            if (entryColumn == 0) {
                out.append(rowStart(pack, text)); openRow = true
            } else {
                // A right entry either completes the open row or, after a closed row, starts a row
                // with an empty left cell; either way it ends the row.
                if (!openRow) out.append(rowStart(pack, ""))
                out.append(text).append(NL)
                openRow = false
                pack++
            }
            // Here slot equals entryColumn, so flipping it sets the column expected next.
            slot = 1 - slot
        }
        val result = game.state.result
        if (result != null) {
            val points = "Wins ${result.points} point${if (result.points > 1) "s" else ""}"
            // For a left winner, any open row is ended first and the result gets its own line,
            // indented 6 spaces. For a right winner, 34 spaces line up with the 33 characters of
            // rowStart plus one space, or a single space follows an open row.
            if (column(result.winner, humanFirst) == 0) {
                if (openRow) out.append(NL)
                out.append("      ").append(points).append(NL)
            } else {
                out.append(if (openRow) " " else " ".repeat(34)).append(points).append(NL)
            }
        } else if (openRow) {
            out.append(NL)
        }
        out.append(NL)
    }

    /**
     * The row number is right-aligned in 3 places and the left text padded to 27, so a row's left
     * part is 3+2+27+1 = 33 characters; longer text is not cut.
     */
    private fun rowStart(pack: Int, leftText: String): String =
        "%3d) %-27s ".format(Locale.ROOT, pack, leftText)

    /** The game's decisions as (player, text) entries, in play order. */
    fun entries(game: GameState): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        // cube doubles on each double, beaver and raccoon for the "=>" texts, so a double then a
        // beaver reads 2 then 4.
        var cube = 1
        var checkerMoves = 0
        for (d in game.decisions) {
            when (d.kind) {
                DecisionKind.CHECKER -> {
                    // A checker decision without dice throws IllegalArgumentException.
                    val dice = requireNotNull(d.dice)
                    // If formatMove returns an empty string, trimEnd leaves only the dice and the
                    // colon.
                    out.add(d.player to "$dice: ${formatMove(d.board, d.player, d.move ?: Move.NONE)}".trimEnd())
                    checkerMoves++
                }
                DecisionKind.DOUBLE -> { cube *= 2; out.add(d.player to " Doubles => $cube") }
                DecisionKind.TAKE -> out.add(d.player to " Takes")
                DecisionKind.PASS -> out.add(d.player to " Drops")
                DecisionKind.BEAVER, DecisionKind.RACCOON -> {
                    cube *= 2
                    out.add(d.player to " Beavers => $cube")
                    // A raccoon also adds an empty entry for the other player, which gives that
                    // player's column an empty cell.
                    if (d.kind == DecisionKind.RACCOON) out.add(Player.other(d.player) to "")
                }
                // These decisions add no entry.
                DecisionKind.NO_DOUBLE, DecisionKind.NO_RACCOON -> Unit
            }
        }
        // A roll that has no checker move yet
        if (game.rolls.size > checkerMoves) {
            // Only the last roll is emitted, with its dice and no move text.
            val roll = game.rolls.last()
            out.add(roll.player to "${roll.dice}:")
        }
        return out
    }

    /**
     * A move in match-file notation: steps sorted by larger from-point first, then larger
     * to-point, with a `*` after a point that is hit ("24/18 13/10*").
     */
    fun formatMove(board: Board, player: Int, move: Move): String {
        var b = board
        val hits = mutableListOf<Int>()
        // Hits are found by applying each step in play order, because an earlier step changes the
        // board a later step sees; sorting happens only afterwards. hits.remove takes one match
        // per point, so only one printed step per hit gets a star. Points are 0-based and printed
        // plus one, so a step from 23 to 17 prints as 24/18.
        for (step in move.steps) {
            if (b.isHit(player, step)) hits.add(step.to)
            b = b.applyStep(player, step)
        }
        return move.steps.sortedWith(compareByDescending<Step> { it.from }.thenByDescending { it.to })
            .joinToString(" ") { s -> "${s.from + 1}/${s.to + 1}" + if (hits.remove(s.to)) "*" else "" }
    }
}
