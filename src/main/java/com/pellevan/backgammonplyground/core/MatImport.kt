/*
 * Turns the text of a .mat match file into finished game states in two passes. parse() scans the
 * file line by line, collecting tags, the match length, names and per-game score lines, and splits
 * each turn row into Entry objects by where each entry starts on the line. replay() then walks the
 * parsed games in order, working out the Crawford game from the starting scores, and feeds each
 * game's entries through the GameState transitions in replayGame(), recording one DecisionRecord
 * per checker or cube decision. The resulting match score and winner come from the last replayed
 * game.
 */
package com.pellevan.backgammonplyground.core

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Reads a .mat match file and replays its games into finished game states.
 *
 * The format is line-oriented: tag lines and a "N point match" line, then
 * for each game a "Game N" line, a line with the score and the players'
 * names, and one numbered row per turn holding both players' entries.
 */
object MatImport {

    /**
     * Its message is shown as it stands; replay() prefixes it with the game number when a game
     * fails.
     */
    class FormatException(message: String) : Exception(message)

    /** A parsed but not yet replayed entry. Columns are 0 (left) and 1 (right). */
    sealed class Entry(val column: Int) {
        /**
         * Each step is a (from, to) pair as produced by steps(), with 25 for the bar and 0 for
         * off.
         */
        class Roll(column: Int, val dice: Dice, val steps: List<Pair<Int, Int>>) : Entry(column)
        class Double(column: Int) : Entry(column)
        class Take(column: Int) : Entry(column)
        class Drop(column: Int) : Entry(column)
        class Beaver(column: Int) : Entry(column)
        /**
         * points is the total won, so the cube value is already included.
         */
        class Wins(column: Int, val points: Int) : Entry(column)
    }

    /**
     * replay() treats a non-null unreadable as a failed game, in the same way as a replay error.
     */
    class ParsedGame(
        val number: Int,
        val score: List<Int>,
        val entries: List<Entry>,
        /** Why the game cannot be replayed, if it cannot. */
        val unreadable: String? = null,
    )

    class ParsedMatch(val rules: MatchRules, val names: List<String>, val startedAt: Long?,
        val games: List<ParsedGame>,)

    class ImportedGame(val number: Int, val score: List<Int>, val state: GameState)
    class ImportedMatch(
        val rules: MatchRules, val names: List<String>, val startedAt: Long?,
        /** Unfinished games are dropped. */
        val games: List<ImportedGame>, val score: List<Int>, val winner: Int?,
        /** Games that could not be replayed: their number and the reason. */
        val skipped: List<Pair<Int, String>> = emptyList(),
    )

    // ── Parse ───────────────────────────────────────────────────────────

    private val header = Regex("""^;\s*\[([A-Za-z0-9 ]+?)\s+"(.*)"\s*]""")
    /**
     * Only the first such line counts; parse() stops matching it once a length is found.
     */
    private val lengthLine = Regex("""^\s*(\d+)\s+point\s+match""", RegexOption.IGNORE_CASE)
    private val gameLine = Regex("""^\s*Game\s+(\d+)\s*$""", RegexOption.IGNORE_CASE)
    /**
     * A name, a colon and a score, then a second name that must start with a non-digit, a colon
     * and its score, e.g. "Black : 3   White : 1" gives scores 3 and 1.
     */
    private val scoreLine = Regex("""^\s*(.+?)\s*:\s*(\d+)\s*(\D.*?)\s*:\s*(\d+)\s*$""")
    /**
     * A turn row begins with its number and ")", such as "3) 64: 8/2 6/2".
     */
    private val rowLine = Regex("""^\s*\d+\)(.*)$""")

    // Where an entry begins: a roll's dice, a cube action or a win.
    private val entryStart = Regex(
        """(\d)(\d):|Doubles\b|Takes\b|Accepts\b|Drops\b|Passes\b|Rejects\b|Beavers\b|Wins\s+(\d+)\s+points?""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A character index within the whole line, row number included, because tabs have already been
     * turned into single spaces.
     */
    private const val RIGHT_COLUMN = 20

    /**
     * Each line is tried in a fixed order: tag, other comment, length line, "Game N", score line,
     * then turn row. Each of the first five ends the line once it matches.
     */
    fun parse(text: String): ParsedMatch {
        val tags = HashMap<String, String>()
        var length: Int? = null
        val games = ArrayList<ParsedGame>()

        // While number is 0 no Game line has been seen yet, so lines that would be entries are
        // ignored.
        var number = 0
        var score: List<Int>? = null
        var names: List<String>? = null
        var entries = ArrayList<Entry>()
        var unreadable: String? = null

        // Saves the game being read. A game whose score line was missing gets the score 0 to 0.
        fun closeGame() {
            if (number > 0) games.add(ParsedGame(number, score ?: listOf(0, 0), entries, unreadable))
            entries = ArrayList()
            score = null
            unreadable = null
        }

        for (raw in text.lines()) {
            // One tab counts as one character, so the RIGHT_COLUMN test works on the positions as
            // written in the file.
            val line = raw.trimEnd('\r').replace('\t', ' ')
            if (line.isBlank()) continue

            header.find(line)?.let {
                // Tag names are keyed in lower case; a repeated tag replaces the earlier value.
                tags[it.groupValues[1].trim().lowercase()] = it.groupValues[2]
                continue
            }
            if (line.trimStart().startsWith(";")) continue

            if (length == null) lengthLine.find(line)?.let {
                length = it.groupValues[1].toInt()
                continue
            }
            gameLine.find(line)?.let {
                closeGame()
                number = it.groupValues[1].toInt()
                continue
            }
            // Only the first line after "Game N" that fits the pattern is taken as the score line.
            if (number > 0 && score == null) scoreLine.find(line)?.let {
                score = listOf(it.groupValues[2].toInt(), it.groupValues[4].toInt())
                // Names are taken from the first game's score line only; later games keep those
                // names.
                names ?: run { names = listOf(it.groupValues[1].trim(), it.groupValues[3].trim()) }
                continue
            }
            if (number == 0) continue

            // Entries are searched for after the row number; those starting at
            // RIGHT_COLUMN or beyond belong to the right column.
            val prefix = rowLine.find(line)?.let { line.length - it.groupValues[1].length } ?: 0
            try {
                entries.addAll(entriesOf(line, prefix))
            } catch (e: FormatException) {
                unreadable = unreadable ?: e.message
            }
        }
        closeGame()

        // A file with games but no length line is still rejected here.
        val len = length ?: throw FormatException("This is not a .mat match file: no \"N point match\" line.")
        if (games.isEmpty()) throw FormatException("The file has no games.")

        // CubeLimit switches off only when it is exactly "1". Jacoby applies only to money play
        // (length 0) and Crawford only to matches, each unless its tag is "Off"; beavers count as
        // allowed for money play when any game contains one.
        val rules = MatchRules(
            len,
            tags["cubelimit"]?.trim() != "1",
            len == 0 && tags["jacoby"]?.equals("Off", ignoreCase = true) != true,
            len != 0 && tags["crawford"]?.equals("Off", ignoreCase = true) != true,
            len == 0 && games.any { g -> g.entries.any { it is Entry.Beaver } },
            len == 0 && games.any { g -> g.entries.any { it is Entry.Beaver } },
        )
        val players = listOf(tags["player 1"], tags["player 2"])
        // A non-blank Player 1 or Player 2 tag wins over the name from the score line.
        val finalNames = (names ?: listOf("Player 1", "Player 2")).mapIndexed { i, n ->
            players[i]?.takeIf { it.isNotBlank() } ?: n
        }
        return ParsedMatch(rules, finalNames, startedAt(tags), games)
    }

    /** EventDate and EventTime are read as local time; without a time, noon is used. */
    private fun startedAt(tags: Map<String, String>): Long? = runCatching {
        // The date is read as year, month and day separated by "-" or ".". A missing tag or a bad
        // number throws inside runCatching, and the result is then null.
        val d = tags["eventdate"]!!.trim().replace('-', '.').split('.')
        val date = LocalDate.of(d[0].toInt(), d[1].toInt(), d[2].toInt())
        val t = tags["eventtime"]?.trim()?.replace(':', '.')?.split('.')
        // The time needs at least hours and minutes, separated by ":" or "."; otherwise noon is
        // used.
        val time = if (t != null && t.size >= 2) LocalTime.of(t[0].toInt(), t[1].toInt()) else LocalTime.NOON
        date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrNull()

    /**
     * Each entry runs from the start of its match to the start of the next match, or to the end of
     * the line, so a roll's move text is exactly what lies between them.
     */
    private fun entriesOf(line: String, from: Int): List<Entry> {
        val found = entryStart.findAll(line, from).toList()
        return found.mapIndexed { i, m ->
            val column = if (m.range.first >= RIGHT_COLUMN) 1 else 0
            val end = found.getOrNull(i + 1)?.range?.first ?: line.length
            val word = m.value.lowercase()
            val dice = m.groupValues[1]

            when {
                dice.isNotEmpty() -> {
                    val d1 = dice.toInt()
                    val d2 = m.groupValues[2].toInt()
                    // The pattern accepts any digit, so 0, 7, 8 and 9 are rejected here.
                    if (d1 !in 1..6 || d2 !in 1..6) throw FormatException("Unreadable dice \"${m.value}\".")
                    Entry.Roll(
                        column, Dice(d1, d2),
                        steps(line.substring(m.range.last + 1, end)),
                    )
                }
                word.startsWith("doubles") -> Entry.Double(column)
                word.startsWith("takes") || word.startsWith("accepts") -> Entry.Take(column)
                word.startsWith("drops") || word.startsWith("passes") || word.startsWith("rejects") -> Entry.Drop(column)
                word.startsWith("beavers") -> Entry.Beaver(column)
                else -> Entry.Wins(column, m.groupValues[3].toInt())
            }
        }
    }

    /**
     * The moves after a roll, as (from, to) pairs: the bar is 25 and off is 0.
     * "Cannot move", "losses N points" and the "????" placeholder are skipped,
     * and a "(n)" suffix repeats a move n times.
     */
    fun steps(raw: String): List<Pair<Int, Int>> {
        // Everything from "losses N points" to the end is dropped, and "cannot move" becomes a
        // space, so neither reaches the tokenizer.
        val text = raw.replace(Regex("""\blosses\s+\d+\s+points?\b.*$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\bcannot\s+move\b""", RegexOption.IGNORE_CASE), " ")
        val out = ArrayList<Pair<Int, Int>>()
        for (token in text.trim().split(Regex("\\s+"))) {
            if (token.isEmpty() || token == "????") continue
            // The repeat count is a single digit, e.g. "6/2(2)" repeats the 6/2 step twice.
            val times = Regex("""\((\d)\)$""").find(token)?.groupValues?.get(1)?.toInt() ?: 1
            val points = token.replace(Regex("""\(\d\)$"""), "").split('/').map {
                when (val p = it.trim('*').lowercase()) {
                    "b", "bar" -> 25
                    "o", "off" -> 0
                    else -> p.toIntOrNull()?.takeIf { n -> n in 0..25 }
                        ?: throw FormatException("Unreadable move \"${text.trim()}\".")
                }
            }
            // A token with a single point, such as "13", names no step.
            if (points.size < 2) throw FormatException("Unreadable move \"${text.trim()}\".")
            // Consecutive points become steps, so 24/18/13 adds (24,18) and (18,13).
            repeat(times) { for (i in 0 until points.size - 1) out += points[i] to points[i + 1] }
        }
        return out
    }

    // ── Replay ──────────────────────────────────────────────────────────

    /**
     * Turns a parse into a finished match. [you] is the column, 0 or 1,
     * that is replayed as seat 0.
     *
     * With [skipBad], games that cannot be replayed are listed in
     * [ImportedMatch.skipped] instead of failing the import.
     */
    fun replay(p: ParsedMatch, you: Int, skipBad: Boolean = false): ImportedMatch {
        val rules = p.rules
        // Names, starting scores and the replayed seats are all put in seat order, with column you
        // as seat 0.
        val names = listOf(p.names[you], p.names[1 - you])

        val games = ArrayList<ImportedGame>()
        val skipped = ArrayList<Pair<Int, String>>()
        var score = listOf(0, 0)
        var winner: Int? = null
        var crawfordDone = false

        for (pg in p.games) {
            val before = listOf(pg.score[you], pg.score[1 - you])
            // The Crawford game is the first one in which either player is
            // one point away from winning the match.
            val crawford = !rules.isMoney && rules.crawford && !crawfordDone &&
                before.any { it == rules.length - 1 }
            // Set in the first game that starts with either player at length - 1, even when
            // Crawford is off, so no later game can be the Crawford game.
            if (!rules.isMoney && before.any { it == rules.length - 1 }) crawfordDone = true

            // A null state means the game ended without a result; it is dropped without being
            // listed as skipped.
            val state = try {
                pg.unreadable?.let { throw FormatException(it) }
                replayGame(pg, rules, before, crawford) { col -> if (col == you) 0 else 1 }
            } catch (e: Exception) {
                val why = e.message ?: "it could not be read."
                // With skipBad, any exception skips the game, not just format errors.
                if (skipBad) { skipped += pg.number to why; continue }
                // Rule errors from the game state become format errors naming the game; other
                // exceptions are rethrown unchanged.
                if (e is FormatException || e is IllegalArgumentException || e is IllegalStateException)
                    throw FormatException("Game ${pg.number}: $why")
                throw e
            } ?: continue

            games += ImportedGame(pg.number, before, state)
            // Built from the last finished game's starting score plus its points, e.g. before [2,
            // 3] and seat 0 winning 2 gives [4, 3].
            score = before.toMutableList().also { it[state.result!!.winner] += state.result.points }
            if (!rules.isMoney && score[state.result!!.winner] >= rules.length) winner = state.result.winner
        }

        // When every game was skipped, the first skip reason is reported.
        if (games.isEmpty()) {
            throw FormatException(skipped.firstOrNull()?.let { "Game ${it.first}: ${it.second}" }
                ?: "The file has no finished games.")
        }
        return ImportedMatch(rules, names, p.startedAt, games, score, winner, skipped)
    }

    /**
     * Replays one game entry by entry, recording each decision. Returns
     * null when the game ends without a result.
     */
    private fun replayGame(
        pg: ParsedGame, rules: MatchRules, score: List<Int>,
        crawford: Boolean, player: (column: Int) -> Int,
    ): GameState? {
        var g = GameState(crawford = crawford)

        // Records a decision taken in the current position.
        fun recordDecision(who: Int, kind: DecisionKind, dice: Dice? = null, move: Move? = null) {
            // Captures the board and cube as they stand before the decision is applied, so it must
            // be called before the matching state change.
            g = g.record(
                DecisionRecord(
                    player = who, kind = kind, board = g.board, cube = g.cube, score = score,
                    crawford = crawford, dice = dice, move = move,
                    beavers = kind != DecisionKind.CHECKER && rules.beaversAllowed,
                    pending = true,
                ),
            )
        }

        for ((i, e) in pg.entries.withIndex()) {
            val who = player(e.column)
            // Entries after the end of the game are ignored.
            if (g.phase == Phase.OVER) break

            when (e) {
                is Entry.Roll -> {
                    g = when (g.phase) {
                        // An opening double is played as an ordinary roll by its roller.
                        Phase.OPENING -> {
                            // The roller is made the player on turn in the pre-roll phase, so the
                            // double is rolled and played like any later roll.
                            if (e.dice.isDouble) g.copy(turn = who, phase = Phase.PRE_ROLL).roll(e.dice)
                            else {
                                val (hi, lo) = e.dice.highFirst
                                // The dice are passed in seat order, e.g. a 6-3 opening rolled by
                                // seat 1 gives openingRoll(3, 6).
                                if (who == 0) g.openingRoll(hi, lo) else g.openingRoll(lo, hi)
                            }
                        }
                        Phase.BEAVERED, Phase.PRE_ROLL -> {
                            // Rolling under a beaver accepts it.
                            if (g.phase == Phase.BEAVERED) g = g.acceptBeaver()
                            if (g.turn != who) g = g.copy(turn = who)
                            // Rolling when a double was allowed is recorded as a decision not to
                            // double.
                            if (g.mayDouble(rules, score)) recordDecision(who, DecisionKind.NO_DOUBLE)
                            g.roll(e.dice)
                        }
                        else -> throw FormatException("a roll where a cube action was expected.")
                    }

                    val legal = MoveGenerator.legalMoves(g.board, who, e.dice.d1, e.dice.d2)
                        .filter { !it.isEmpty() }
                    // Moves are required whenever one is legal, unless the rest of the game holds
                    // only Wins entries.
                    if (e.steps.isEmpty() && legal.isNotEmpty()) {
                        // A roll without a move is only accepted when nothing but a win follows it.
                        if (pg.entries.drop(i + 1).any { it !is Entry.Wins })
                            throw FormatException("a roll of ${e.dice} without a move.")
                        continue
                    }
                    val move = if (legal.isNotEmpty()) {
                        // Compare resulting boards rather than steps, so the
                        // steps of a move may be listed in any order.
                        val target = runCatching {
                            // File points are shifted down by one for Step, and off becomes -1,
                            // e.g. 25/22 gives Step(24, 21). A step that cannot be applied leaves
                            // target null, and no legal move can then match it.
                            e.steps.fold(g.board) { b, (from, to) ->
                                b.applyStep(who, Step(from - 1, if (to == 0) -1 else to - 1))
                            }
                        }.getOrNull()
                        legal.firstOrNull { g.board.applyMove(who, it) == target }
                            ?: throw FormatException(
                                "the move ${e.dice}: ${e.steps.joinToString(" ") { "${it.first}/${it.second}" }} is not legal.",
                            )
                    } else {
                        // When no move is legal, any steps listed in the file are not checked.
                        Move.NONE
                    }
                    recordDecision(who, DecisionKind.CHECKER, e.dice, move)
                    g = g.move(move, rules)
                }

                is Entry.Double -> {
                    // A redouble under a beaver first accepts the beaver, and only then is the
                    // pre-roll phase required.
                    val g2 = if (g.phase == Phase.BEAVERED) g.acceptBeaver() else g
                    if (g2.phase != Phase.PRE_ROLL) throw FormatException("a double out of turn.")
                    g = if (g2.turn == who) g2 else g2.copy(turn = who)
                    recordDecision(who, DecisionKind.DOUBLE)
                    g = g.double()
                }
                is Entry.Take -> {
                    if (g.phase != Phase.DOUBLED) throw FormatException("a take without a double.")
                    // The take is credited to the player answering the double, not to the column
                    // the entry sits in.
                    recordDecision(g.responder, DecisionKind.TAKE)
                    g = g.take()
                }
                is Entry.Drop -> {
                    if (g.phase != Phase.DOUBLED) throw FormatException("a pass without a double.")
                    recordDecision(g.responder, DecisionKind.PASS)
                    g = g.pass()
                }
                is Entry.Beaver -> g = when (g.phase) {
                    Phase.DOUBLED -> {
                        recordDecision(g.responder, DecisionKind.BEAVER)
                        g.beaver(true)
                    }
                    Phase.BEAVERED -> {
                        // The raccoon comes from the player who doubled and was beavered, that is,
                        // the player on turn.
                        recordDecision(g.turn, DecisionKind.RACCOON)
                        g.raccoon()
                    }
                    else -> throw FormatException("a beaver without a double.")
                }
                // The kind of win follows from the points won over the cube value. A game still
                // running here ended by neither a pass nor a bear-off, so the loser resigned.
                is Entry.Wins -> {
                    // e.g. 4 points on a 2 cube gives 2, a gammon; 6 gives 3, a backgammon; 5 on a
                    // 2 cube also gives 2 by integer division.
                    val cube = g.cube.value.coerceAtLeast(1)
                    g = g.copy(
                        phase = Phase.OVER, dice = null, resignOffer = null,
                        result = GameResult(
                            who, when (e.points / cube) {
                                3 -> WinType.BACKGAMMON
                                2 -> WinType.GAMMON
                                else -> WinType.SINGLE
                            }, e.points, resigned = true,
                        ),
                    )
                }
            }
        }

        // A game whose entries run out before a result is reached gives null.
        return g.result?.let { g }
    }
}
