/*
 * Unpacks a .xg archive, finds the match stream inside it and turns that stream's fixed-size
 * records into the shared importer's match. It also keeps each game's cube and move records so
 * their analysis can be attached to imported decisions later. archiveFile finds a named file
 * through the registry at the end of the archive and inflates it. parse walks the stream's records
 * in order, building entries for each game and pairing each cube record with the move after it.
 * withAnalysis then walks each game's decisions beside those turns, and reanalyzed and restored
 * compare or merge two states of one game.
 */
package com.pellevan.backgammonplyground.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.abs

/**
 * Reads eXtreme Gammon's native `.xg` match files into the shared importer shape.
 */
object XgImport {

    /**
     * Stamped as the engine name on every cube and checker analysis built here.
     */
    const val ENGINE = "eXtreme Gammon"

    /**
     * Sizes in bytes: the archive's leading header, the trailer at its very end, one registry
     * entry, and one record of the match stream.
     */
    private const val HEADER = 8232
    private const val TRAILER = 36
    private const val REGISTRY_ENTRY = 532
    private const val RECORD = 2560

    /**
     * Compared as little-endian ints: MAGIC_FILE with the archive's first four bytes, MAGIC_MATCH
     * with the int at offset 556 of the match stream.
     */
    private const val MAGIC_FILE = 1213024082
    private const val MAGIC_MATCH = 1229737284

    /** eXtreme Gammon's "match length unlimited" sentinel. */
    private const val UNLIMITED = 99999

    // An upper bound on the candidate plays read from a file: a damaged input
    // can claim absurd counts, and this keeps allocations and loops from following it.
    private const val MAX_CANDIDATES = 32

    /**
     * Record types, read from the byte at offset 8 of each record; any other value is skipped by
     * the parse loop.
     */
    private const val T_MATCH = 0
    private const val T_GAME = 1
    private const val T_CUBE = 2
    private const val T_MOVE = 3
    private const val T_GAME_END = 4

    // --- container ----------------------------------------------------------

    fun isXg(bytes: ByteArray): Boolean =
        bytes.size >= 4 && le(bytes).getInt(0) == MAGIC_FILE

    /**
     * Every multi-byte field is little-endian; the buffer wraps the array, so absolute reads come
     * straight from it.
     */
    private fun le(b: ByteArray): ByteBuffer =
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Every format problem surfaces as MatImport.FormatException with a message for the reader;
     * returning Nothing lets callers use it after an elvis or in a branch.
     */
    private fun fail(why: String): Nothing = throw MatImport.FormatException(why)

    /**
     * Read one named file out of the archive, decoded.
     */
    internal fun archiveFile(bytes: ByteArray, name: String): ByteArray {
        // The size check guarantees the trailer can be read before any of its fields are used.
        if (!isXg(bytes) || bytes.size < HEADER + TRAILER) fail("This is not an eXtreme Gammon match file.")
        val b = le(bytes)
        // The registry sits just before the trailer and the data block just before the registry.
        // For a 10000-byte file with a 532-byte registry, t is 9964, the registry spans 9432 to
        // 9964 and the data ends at 9432.
        val t = bytes.size - TRAILER
        val files = b.getInt(t + 4)
        val registrySize = b.getInt(t + 12)
        val dataSize = b.getInt(t + 16)
        val compressed = bytes[t + 20].toInt() != 0
        val regEnd = t
        val regStart = regEnd - registrySize
        val dataEnd = regStart
        val dataStart = dataEnd - dataSize
        // Up to 64 files are allowed, and the data block may not start inside the header.
        if (files !in 1..64 || registrySize <= 0 || dataSize <= 0 ||
            dataStart < HEADER
        ) fail("The .xg file is damaged.")

        val rawRegistry = bytes.copyOfRange(regStart, regEnd)
        // A compressed registry must inflate to exactly one 532-byte entry per file, or inflate
        // fails.
        val registry = if (compressed) inflate(rawRegistry, files * REGISTRY_ENTRY) else rawRegistry
        if (registry.size < files * REGISTRY_ENTRY) fail("The .xg file is damaged.")
        val r = le(registry)

        for (i in 0 until files) {
            val at = i * REGISTRY_ENTRY
            // Each entry starts with a length byte and a Latin-1 name; names are compared exactly
            // and the first match wins.
            val nameLen = registry[at].toInt() and 0xFF
            if (String(registry, at + 1, nameLen, Charsets.ISO_8859_1) != name) continue
            // Bytes 512, 516 and 520 of the entry give the decoded size, the stored size and an
            // offset relative to dataStart. The 64 MiB cap bounds the buffer that inflate
            // allocates.
            val fileSize = r.getInt(at + 512)
            val compressedSize = r.getInt(at + 516)
            val offset = dataStart + r.getInt(at + 520)
            if (fileSize < 0 || fileSize > 64 * 1024 * 1024 || compressedSize < 0 ||
                offset < dataStart || offset + compressedSize > dataEnd
            ) fail("The .xg file is damaged.")
            val encoded = bytes.copyOfRange(offset, offset + compressedSize)
            // A zero byte at 528 marks the stored bytes as deflated; any other value returns them
            // as stored, with no size check.
            return if (registry[at + 528].toInt() == 0) inflate(encoded, fileSize) else encoded
        }
        // Reached only when no registry entry carries the requested name.
        fail("The .xg file has no match in it.")
    }

    /**
     * Inflates into a buffer of exactly size bytes. A stream that ends short, or stalls needing
     * more input or a preset dictionary, is reported as damage. Output beyond size is never read,
     * because the loop stops once got reaches size.
     */
    private fun inflate(data: ByteArray, size: Int): ByteArray {
        val out = ByteArray(size)
        val inflater = Inflater()
        try {
            inflater.setInput(data)
            var got = 0
            while (got < size && !inflater.finished()) {
                val n = inflater.inflate(out, got, size - got)
                // Without this break, an inflater that keeps returning 0 would loop forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                got += n
            }
            if (got != size) fail("The .xg file is damaged.")
        } catch (e: DataFormatException) {
            fail("The .xg file is damaged.")
        } finally {
            // end() releases the inflater's native state on every path, including the fail throws.
            inflater.end()
        }
        return out
    }

    // --- parse --------------------------------------------------------------

    class Play(val after: IntArray, val level: Int, val eval: FloatArray)

    /** One turn of play: the cube record before it and the move that followed. */
    class Turn(val cube: CubeRec?, val move: MoveRec?)

    /**
     * A cube record as read. actif 1 maps to column 0. double is 1 when a double was offered. take
     * is 0 for a drop and 2 for a beaver, and beaver 2 adds a second Beaver entry. eval holds
     * seven consecutive floats.
     */
    class CubeRec(
        val actif: Int, val double: Int, val take: Int, val beaver: Int,
        val analyzed: Boolean,
        val level: Int, val noDouble: Float, val doubleTake: Float, val doublePass: Float,
        val eval: FloatArray,
    )

    /**
     * played holds zero-based (from, to) steps with -1 for off. plays are the rated candidates in
     * file order, and the first one is taken as the best.
     */
    class MoveRec(
        val actif: Int, val dice: IntArray, val played: List<Pair<Int, Int>>,
        val analyzed: Boolean,
        val plays: List<Play>,
    )

    class Parsed(
        val match: MatImport.ParsedMatch,
        /** Each game's turns, keyed by game number. */
        val turns: Map<Int, List<Turn>>,
    )

    /**
     * Levels 0 to 6 are plies counted from zero, so level 2 reads as "3-ply". An unknown level
     * such as 50 comes out as "level 50".
     */
    fun levelName(level: Int): String = when {
        level in 0..6 -> "${level + 1}-ply"
        level == 12 -> "3-ply red"
        level == 100 -> "rollout"
        level == 998 || level == 999 -> "opening book"
        level == 1000 -> "XG Roller"
        level == 1001 -> "XG Roller+"
        level == 1002 -> "XG Roller++"
        else -> "level $level"
    }

    fun parse(bytes: ByteArray): Parsed {
        // The match stream is stored in the archive under this fixed name.
        val match = archiveFile(bytes, "temp.xg")
        val b = le(match)
        // The first record is the match header: it must be a full record long, have a zero type
        // byte and carry the match magic.
        if (match.size < RECORD || match[8].toInt() != 0 || b.getInt(556) != MAGIC_MATCH) {
            fail("The .xg file has no match in it.")
        }
        // A nonzero int at offset 96 marks a variant other than backgammon.
        if (b.getInt(96) != 0) fail("Only backgammon matches can be imported (this file is another variant).")

        val declared = b.getInt(92)
        // Lengths from 1 to 99998 are kept. Zero, negatives and the 99999 sentinel all become 0,
        // the money-game length: a declared 7 stays 7 and 99999 becomes 0.
        val length = if (declared in 1..UNLIMITED - 1) declared else 0
        // Jacoby and raccoons can only be on in money play. Beavers are always
        // on for money and are read from a flag byte otherwise.
        val rules = MatchRules(
            length = length,
            crawford = true,
            jacoby = length == 0 && match[88 + 13].toInt() != 0,
            beavers = length == 0 || match[88 + 12].toInt() != 0,
            raccoons = length == 0 && match[102].toInt() != 0,
        )

        // The UTF-16 names are preferred; the ANSI ones are a fallback.
        var name0 = unicode(match, 592 + 288)
        // Each fallback is used only when the previous name is blank after trimming; the chain
        // ends at a fixed placeholder.
        if (name0.isBlank()) name0 = ansi(match, 592 - 583)
        if (name0.isBlank()) name0 = "Player 1"
        var name1 = unicode(match, 850 + 288)
        if (name1.isBlank()) name1 = ansi(match, 850 - 800)
        if (name1.isBlank()) name1 = "Player 2"
        val names = listOf(name0, name1)

        // State for the game being built. close() flushes it into games and turns, so every T_GAME
        // record and the end of the stream must call it.
        val games = ArrayList<MatImport.ParsedGame>()
        val turns = HashMap<Int, List<Turn>>()
        var gameNo = 0
        var score = listOf(0, 0)
        var entries = ArrayList<MatImport.Entry>()
        var cube: CubeRec? = null
        var gameTurns = ArrayList<Turn>()
        var edited = false
        var inGame = false

        // Does nothing outside a game, so a game-end followed by a new game never adds a game
        // twice. A cube record still waiting for its move is kept as a turn on its own.
        fun close() {
            if (!inGame) return
            cube?.let { gameTurns.add(Turn(it, null)) }
            cube = null
            games.add(MatImport.ParsedGame(gameNo, score, entries, if (edited) "the position was edited in eXtreme Gammon part-way through." else null))
            turns[gameNo] = gameTurns
            inGame = false
        }

        // Records are fixed at 2560 bytes and the walk starts after the header record; a trailing
        // partial record is ignored.
        var o = RECORD
        while (o + RECORD <= match.size) {
            when (match[o + 8].toInt()) {
                T_MATCH -> Unit
                T_GAME -> {
                    close()
                    val number = b.getInt(o + 48)
                    // A missing or non-positive game number falls back to the previous number plus
                    // one, so two games numbered 0 become 1 and 2.
                    gameNo = if (number > 0) number else gameNo + 1
                    // The score recorded here is the one in effect at the start of this game.
                    score = listOf(b.getInt(o + 12), b.getInt(o + 16))
                    entries = ArrayList()
                    gameTurns = ArrayList()
                    edited = false
                    inGame = true
                }
                // Cube and move records that arrive before any game has started are dropped.
                T_CUBE -> if (inGame) {
                    val c = cubeRecord(match, b, o)
                    // A nonzero edit flag in any cube or move record marks the whole game as
                    // edited.
                    if (match[o + 8 + 288].toInt() != 0) edited = true
                    // A cube record not followed by a move stands as a turn of its own.
                    cube?.let { gameTurns.add(Turn(it, null)) }
                    cube = c
                    // Entries use columns. actif 1 is column 0 and any other value is column 1,
                    // and the responder is always 1 - player.
                    val player = column(c.actif)
                    if (c.double == 1) {
                        entries.add(MatImport.Entry.Double(player))
                        when (c.take) {
                            // For a double by column 0, take 0 gives Double(0) then Drop(1). Take
                            // 2 gives Double(0) then Beaver(1), plus Beaver(0) when beaver is 2.
                            // Any other take value is read as a take.
                            0 -> entries.add(MatImport.Entry.Drop(1 - player))
                            2 -> {
                                entries.add(MatImport.Entry.Beaver(1 - player))
                                if (c.beaver == 2) entries.add(MatImport.Entry.Beaver(player))
                            }
                            else -> entries.add(MatImport.Entry.Take(1 - player))
                        }
                    }
                }
                T_MOVE -> if (inGame) {
                    val m = moveRecord(match, b, o)
                    if (match[o + 8 + 2520].toInt() != 0) edited = true
                    // The pending cube record, if any, is paired with this move as one turn and
                    // then cleared.
                    gameTurns.add(Turn(cube, m))
                    cube = null
                    // Dice that the Dice constructor rejects end the import with a message naming
                    // the game.
                    val dice = runCatching { Dice(m.dice[0], m.dice[1]) }.getOrNull()
                        ?: fail("Game $gameNo: an unreadable roll.")
                    // Steps move from zero-based to one-based points, so (23, 17) becomes (24, 18)
                    // and the -1 off value becomes 0.
                    entries.add(MatImport.Entry.Roll(column(m.actif), dice, m.played.map { (f, t) -> (f + 1) to (t + 1) }))
                }
                T_GAME_END -> if (inGame) {
                    val winner = b.getInt(o + 24)
                    val points = b.getInt(o + 28)
                    // A zero winner or non-positive points adds no Wins entry, though the game
                    // still closes.
                    if (winner != 0 && points > 0) entries.add(MatImport.Entry.Wins(column(winner), points))
                    close()
                }
            }
            o += RECORD
        }
        // Flushes the last game when the stream ends without a game-end record.
        close()
        if (games.isEmpty()) fail("The .xg file has no games.")

        // The start time is read as a day count stored as a double at offset 128.
        return Parsed(MatImport.ParsedMatch(rules, names, started(b.getDouble(128)), games), turns)
    }

    /**
     * Maps the record's actif to a column: 1 gives 0, and every other value, including 0 and -1,
     * gives 1.
     */
    private fun column(actif: Int): Int = if (actif == 1) 0 else 1

    /** A date in days since 1899-12-30, as epoch milliseconds in the local zone. */
    private fun started(days: Double): Long? {
        // NaN, or a day count outside 30000 to 100000, gives no start time. Fractions carry the
        // time of day: 0.5 days adds 43200 seconds.
        if (days.isNaN() || days < 30000 || days > 100000) return null
        return runCatching {
            LocalDateTime.of(1899, 12, 30, 0, 0).plusSeconds((days * 86400).toLong())
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull()
    }

    /**
     * Reads up to 128 little-endian UTF-16 code units, stops at the first zero and trims the
     * result. Each code unit becomes one Char, so a surrogate pair stays as two chars.
     */
    private fun unicode(data: ByteArray, at: Int): String {
        val sb = StringBuilder()
        for (i in 0 until 128) {
            val c = (data[at + 2 * i].toInt() and 0xFF) or ((data[at + 2 * i + 1].toInt() and 0xFF) shl 8)
            if (c == 0) break
            sb.append(c.toChar())
        }
        return sb.toString().trim()
    }

    /**
     * Reads a length-prefixed Latin-1 string, capping the length at 40 bytes whatever the prefix
     * says.
     */
    private fun ansi(data: ByteArray, at: Int): String {
        val len = data[at].toInt() and 0xFF
        return String(data, at + 1, minOf(len, 40), Charsets.ISO_8859_1).trim()
    }

    /**
     * Reads 26 signed bytes. As board() reads them, 1 to 24 are points, positive for the side to
     * play, and 0 and 25 hold the bar counts.
     */
    private fun cells(data: ByteArray, at: Int): IntArray = IntArray(26) { data[at + it].toInt() }

    /**
     * Reads seven consecutive little-endian floats starting at the given offset.
     */
    private fun floats(b: ByteBuffer, at: Int): FloatArray = FloatArray(7) { b.getFloat(at + 4 * it) }

    private fun cubeRecord(data: ByteArray, b: ByteBuffer, at: Int): CubeRec {
        val action = at + 64
        val nd = b.getFloat(action + 88)
        val dt = b.getFloat(action + 92)
        val dp = b.getFloat(action + 96)
        // The action block starts 64 bytes into the record, and its floats at 88, 92 and 96 are
        // read as the no-double, double/take and double/pass equities. analyzed also needs
        // non-negative ints at offsets 16 and 232.
        val double = b.getInt(at + 16)
        // An unanalysed cube has all-zero or non-finite equities; the action is still read.
        val analyzed = double >= 0 && b.getInt(at + 232) >= 0 &&
            (nd != 0f || dt != 0f || dp != 0f) &&
            listOf(nd, dt, dp).all { abs(it) <= Float.MAX_VALUE }
        return CubeRec(
            actif = b.getInt(at + 12),
            double = double,
            take = b.getInt(at + 20),
            beaver = b.getInt(at + 24),
            analyzed = analyzed,
            level = b.getInt(action + 28),
            noDouble = nd,
            doubleTake = dt,
            doublePass = dp,
            eval = floats(b, action + 60),
        )
    }

    /**
     * Played steps are read only when the byte at offset 2308 is nonzero. The candidate count is
     * clamped to 0..32, so a count of -5 gives no plays and 1000 gives 32. For each candidate,
     * board cells, a short level and seven floats are read at strides of 26, 4 and 28 bytes.
     */
    private fun moveRecord(data: ByteArray, b: ByteBuffer, at: Int): MoveRec {
        val played = if (data[at + 8 + 2300].toInt() == 0) emptyList() else {
            val raw = IntArray(8) { b.getInt(at + 8 + 60 + 4 * it) }
            playedSteps(raw)
        }
        val moves = at + 8 + 116
        val count = b.getInt(moves + 64).coerceIn(0, MAX_CANDIDATES)
        val plays = (0 until count).map { i ->
            Play(
                after = cells(data, moves + 4 + 64 + 26 * i),
                level = b.getShort(moves + 4 + 1152 + 4 * i).toInt(),
                eval = floats(b, moves + 4 + 1280 + 28 * i),
            )
        }
        return MoveRec(
            actif = b.getInt(at + 8 + 56),
            dice = intArrayOf(b.getInt(at + 8 + 92), b.getInt(at + 8 + 96)),
            played = played,
            analyzed = b.getInt(at + 8 + 2464) >= 0,
            plays = plays,
        )
    }

    /**
     * XG's eight move slots as up to four (from, to) steps, with any `to` below
     * -1 read as -1. Reading stops at the first slot that holds no valid step.
     */
    internal fun playedSteps(raw: IntArray): List<Pair<Int, Int>> {
        // Slots 24, -3, 12, 8, -1, … give (24, -1) and (12, 8), and the walk stops at the -1 from.
        // A from equal to its to also ends the list.
        val played = ArrayList<Pair<Int, Int>>()
        for (i in 0 until 4) {
            val from0 = raw[2 * i]
            val to0 = raw[2 * i + 1]
            if (from0 !in 0..24 || to0 !in -6..23) break
            if (from0 == to0) break
            played.add(from0 to to0.coerceAtLeast(-1))
        }
        return played
    }

    // --- assembly -----------------------------------------------------------

    /**
     * XG's ply levels 0-6 as a search depth capped at 4; any other level counts
     * as depth 4.
     */
    private fun depthCode(level: Int): Int =
        Depth(if (level in 0..6) minOf(level + 1, 4) else 4, MoveFilter.ALL).code

    /** XG stores the five win probabilities in a different order from `CubeEval`. */
    private fun probs(e: FloatArray): List<Float> = listOf(e[3], e[4], e[5], e[1], e[0])

    /**
     * A position from XG's signed cell list, as a [Board] seen with [mover] to play.
     */
    private fun board(cells: IntArray, mover: Int): Board {
        // Positive cells 1 to 24 belong to the side to play and are stored at index i - 1.
        // Negative cells are mirrored to 24 - i, so cells[6] = -2 puts 2 at op[18]. Index 24 of
        // each side holds its bar count, and for mover 1 the two sides are passed swapped.
        val own = IntArray(25)
        val op = IntArray(25)
        for (i in 1..24) {
            if (cells[i] > 0) own[i - 1] = cells[i] else if (cells[i] < 0) op[24 - i] = -cells[i]
        }
        own[24] = abs(cells[25])
        op[24] = abs(cells[0])
        return if (mover == 0) Board.fromSides(own, op) else Board.fromSides(op, own)
    }

    /**
     * Whether [now] differs from [original] in its number of decisions, or in the
     * analysis of a decision that was not pending in [original].
     */
    fun reanalyzed(original: GameState, now: GameState): Boolean =
        if (original.decisions.size != now.decisions.size) true
        else original.decisions.withIndex().any { (i, d) ->
            !d.pending && (d.checker != now.decisions[i].checker ||
                d.cubeEval != now.decisions[i].cubeEval)
        }

    /**
     * [original] with each pending decision taken from [now] where [now] holds an
     * analysed decision of the same kind, and with [now]'s marks.
     */
    fun restored(original: GameState, now: GameState): GameState = original.copy(
        decisions = original.decisions.mapIndexed { i, d ->
            if (!d.pending) return@mapIndexed d
            // A live decision replaces a pending one only when it has the same kind, is no longer
            // pending and carries a checker or cube analysis. When now has fewer decisions, the
            // remaining pending ones stay as they were.
            val live = now.decisions.getOrNull(i)
            if (live != null && live.kind == d.kind && !live.pending && (live.checker != null || live.cubeEval != null)) live else d
        },
        marked = now.marked,
    )

    /** [im] with the file's analysis from [parsed] put on each game's decisions. */
    fun withAnalysis(im: MatImport.ImportedMatch, parsed: Parsed, you: Int): MatImport.ImportedMatch {
        // Games whose number has no parsed turns keep their state, and every other field of the
        // match is copied across unchanged.
        val games = im.games.map { g ->
            val turns = parsed.turns[g.number] ?: return@map g
            val state = g.state.copy(decisions = analyzed(g.state.decisions, turns, you))
            MatImport.ImportedGame(g.number, g.score, state)
        }
        return MatImport.ImportedMatch(im.rules, im.names, im.startedAt, games, im.score, im.winner, im.skipped)
    }

    /**
     * [decisions] with the analysis of the matching [turns] attached. A checker
     * play moves on to the next turn; the walk stops where the two no longer line up.
     */
    private fun analyzed(decisions: List<DecisionRecord>, turns: List<Turn>, you: Int): List<DecisionRecord> {
        // t indexes turns and moves forward only after a checker decision, so the cube and
        // response decisions before a move all read that turn's cube. A mismatch in mover or dice
        // ends the whole walk, and later decisions keep their old state.
        val out = decisions.toMutableList()
        var t = 0
        for ((i, d) in decisions.withIndex()) {
            val turn = turns.getOrNull(t) ?: break
            when (d.kind) {
                DecisionKind.CHECKER -> {
                    val m = turn.move ?: break
                    val dice = d.dice ?: break
                    // The file's mover, made relative to you, must be the decision's player.
                    if (analyzedPlayer(you, m.actif) != d.player) break
                    // A roll that differs from the record's means the turns no longer line up.
                    if (setOf(m.dice[0], m.dice[1]) != setOf(dice.d1, dice.d2)) break
                    // When checker gives null, the decision keeps its old state, but the walk
                    // still moves to the next turn.
                    checker(d, m)?.let { out[i] = it }
                    t++
                }
                DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE -> {
                    val c = turn.cube
                    // The record's double flag must agree with the kind: DOUBLE needs double 1 and
                    // NO_DOUBLE any other value. A mismatch leaves the decision untouched without
                    // ending the walk.
                    if (c != null && c.analyzed && analyzedPlayer(you, c.actif) == d.player && (c.double == 1) == (d.kind == DecisionKind.DOUBLE)) {
                        val e = cubeEval(c)
                        val action = d.kind == DecisionKind.DOUBLE
                        out[i] = d.copy(
                            cubeEval = e,
                            error = DecisionMath.doubleError(e, action, d.beavers),
                            counted = DecisionMath.isDoubleDecision(e, action),
                            pending = false,
                        )
                    }
                }
                DecisionKind.TAKE, DecisionKind.PASS, DecisionKind.BEAVER -> {
                    val c = turn.cube
                    // Only a doubled record counts here, and the responder must be the player who
                    // did not hold the cube action.
                    if (c != null && c.analyzed && c.double == 1 && analyzedPlayer(you, c.actif) != d.player) {
                        val e = cubeEval(c)
                        out[i] = d.copy(
                            cubeEval = e,
                            error = DecisionMath.takeError(e, d.kind, d.beavers),
                            counted = true,
                            pending = false,
                        )
                    }
                }
                // Raccoon decisions never receive analysis from the file.
                DecisionKind.RACCOON, DecisionKind.NO_RACCOON -> Unit
            }
        }
        return out
    }

    /**
     * Converts the file's actif into a player relative to you: 0 when that column is you and 1
     * otherwise. With you = 1, actif 1 (column 0) gives 1.
     */
    private fun analyzedPlayer(you: Int, actif: Int): Int = if (column(actif) == you) 0 else 1

    /**
     * With ND 0.5, DT 0.7 and DP 1.0, passive is 0.7, which beats 0.5. So doubling is right, optimal
     * is 0.7 and shouldTake is true. optional is set when ND and passive lie within 0.0001 of
     * each other.
     */
    private fun cubeEval(c: CubeRec): CubeEval {
        val passive = minOf(c.doubleTake, c.doublePass)
        val active = passive > c.noDouble
        return CubeEval(
            noDouble = c.noDouble,
            doubleTake = c.doubleTake,
            doublePass = c.doublePass,
            optimal = if (active) passive else c.noDouble,
            shouldDouble = active,
            shouldTake = c.doubleTake <= c.doublePass,
            optional = abs(c.noDouble - passive) < 0.0001f,
            cubeAvailable = true,
            probs = probs(c.eval),
            engine = ENGINE,
            level = levelName(c.level),
        )
    }

    /**
     * Rates a checker decision against the legal moves. It returns null, leaving the decision
     * pending, when the record is unanalysed, has no plays, or any play cannot be matched.
     */
    private fun checker(d: DecisionRecord, m: MoveRec): DecisionRecord? {
        if (!m.analyzed) return null
        val dice = d.dice ?: return null
        // Only moves that move something count as options.
        val legal = MoveGenerator.legalMoves(d.board, d.player, dice.d1, dice.d2).filter { !it.isEmpty() }
        val count = legal.size
        // The first play's level stands for the whole analysis, or 0 when there are no plays.
        val level = m.plays.firstOrNull()?.level ?: 0
        // With no legal moves, an empty analysis with zero error is recorded whether or not the
        // file rated any plays.
        if (count == 0) {
            return d.copy(
                checker = CheckerAnalysis(
                    candidates = emptyList(), playedIndex = -1,
                    playedEquity = 0f, bestEquity = 0f, worstEquity = 0f,
                    legalMoves = 0, plies = depthCode(level), engine = ENGINE, level = levelName(level),
                ),
                error = 0f,
                counted = false,
                pending = false,
            )
        }
        if (m.plays.isEmpty()) return null

        // Each rated play is matched to the legal move that reaches the same board.
        val byResult = legal.associateBy { d.board.applyMove(d.player, it) }
        val rated = m.plays.map { play ->
            val move = byResult[board(play.after, d.player)] ?: return null
            val absolute = play.eval[6]
            if (absolute.isNaN() || absolute.isInfinite()) return null
            Candidate(move, absolute, probs(play.eval), depthCode(play.level))
        }

        // The played move is found by the board it reaches; Move.NONE stands in when the record
        // has no move.
        val played = rated.indexOfFirst { d.board.applyMove(d.player, it.move) == d.board.applyMove(d.player, d.move ?: Move.NONE) }
        if (played < 0) return null
        // Only the first ten rated plays are kept, and a played move beyond them is appended. With
        // fourteen rated plays and the played one at index 12, kept holds eleven entries and
        // playedIndex is 10.
        val kept = rated.take(MatchController.MAX_CANDIDATES).toMutableList()
        val playedIndex = if (played < kept.size) played else kept.size.also { kept.add(rated[played]) }
        // best is taken from the first rated play, relying on the file's order.
        val analysis = CheckerAnalysis(
            candidates = kept,
            playedIndex = playedIndex,
            playedEquity = rated[played].equity,
            bestEquity = rated[0].equity,
            // The worst of the moves XG rated, not necessarily of all the legal ones.
            worstEquity = rated.minOf { it.equity },
            legalMoves = count,
            plies = depthCode(level),
            engine = ENGINE,
            level = levelName(level),
        )
        // error and counted come from the analysis itself.
        return d.copy(checker = analysis, error = analysis.error, counted = analysis.isDecision, pending = false)
    }
}
