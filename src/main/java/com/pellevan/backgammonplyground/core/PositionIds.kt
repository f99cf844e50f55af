/*
 * Converts between pasted position text and PositionSetup in two formats: XGID strings and GNU
 * Backgammon position/match ID pairs. parse and single detect which format a text holds, parseXgid
 * and parseGnu decode, toXgid and toGnu encode, and every decode passes through checked before a
 * Board is built. Each side's checkers are held in a 25-slot array indexed from that side's own
 * view, with slot 24 as its bar; the human is player 0 and the cpu player 1. GNU IDs are base64
 * text handled by bytes and ids, with fields read and written least significant bit first.
 */
package com.pellevan.backgammonplyground.core

object PositionIds {
    /**
     * Matches an optional prefix, 26 board characters, three signed integers, a dice field of two
     * digits or D/B/R, then five more integers; group 1 drops the prefix.
     */
    private val XGID = Regex("(?:XGID=)?([-a-pA-P]{26}(?::-?\\d+){3}:(?:\\d\\d|[DBR])(?::\\d+){5})")
    /**
     * The lookarounds stop a longer base64 run from matching in part, so only a standalone
     * 14-character token counts.
     */
    private val POSITION_ID = Regex("(?<![A-Za-z0-9+/])[A-Za-z0-9+/]{14}(?![A-Za-z0-9+/])")
    private val MATCH_ID = Regex("(?<![A-Za-z0-9+/])[A-Za-z0-9+/]{12}(?![A-Za-z0-9+/])")

    fun parse(text: String): PositionSetup {
        val value = text.trim()
        // XGID is tried first, so a text holding both formats decodes as XGID.
        XGID.find(value)?.let { return parseXgid(it.groupValues[1]) }
        val position = POSITION_ID.find(value)?.value
        if (position != null) {
            // The match ID is the first standalone 12-character token that differs from the
            // position token; if there is none, null goes to parseGnu, which then returns only the
            // board.
            val match = MATCH_ID.findAll(value)
                .map { it.value }
                .firstOrNull { it != position && it.length == 12 }
            return parseGnu(position, match)
        }
        throw IllegalArgumentException(
            "No XGID or GNU Backgammon ID found. Paste an XGID " +
                "(XGID=-b----E-C---eE---c-e----B-:0:0:1:00:0:0:0:0:10) " +
                "or a GNU ID (4HPwATDgc/ABMA:cAkAAAAAAAAA).",
        )
    }

    fun single(text: String): String? {
        val value = text.trim()
        // Empty text and text opening with "{" are rejected without any matching.
        if (value.isEmpty() || value.startsWith("{")) return null
        val xgids = XGID.findAll(value).map { it.value }.distinct().toList()
        if (xgids.size == 1) {
            val xgid = xgids.single()
            return xgid.takeIf { runCatching { parseXgid(XGID.find(it)!!.groupValues[1]) }.isSuccess }
        }
        // Several distinct XGIDs are ambiguous, so nothing is returned.
        if (xgids.isNotEmpty()) return null
        // Otherwise the text must be exactly one non-blank line that parse accepts.
        val siblingLines = value.lines().filter(String::isNotBlank)
        if (siblingLines.size == 1) {
            val id = siblingLines.single().trim()
            return id.takeIf { runCatching { parse(it) }.isSuccess }
        }
        return null
    }

    fun parseXgid(id: String): PositionSetup {
        val f = id.removePrefix("XGID=").split(':')
        // At least ten fields are required, though none past index 8 is read.
        require(f.size >= 10 && f[0].length == 26) { "This XGID is incomplete." }
        val human = IntArray(25)
        val cpu = IntArray(25)
        // A letter gives a count with A or a = 1 up to P or p = 16, and '-' gives 0; uppercase is
        // the human. For example, 'C' at index 6 sets human[5] = 3, and 'b' at index 1 sets
        // cpu[23] = 2.
        f[0].forEachIndexed { i, c ->
            val n = when (c) {
                in 'A'..'P' -> c - 'A' + 1
                in 'a'..'p' -> c - 'a' + 1
                else -> 0
            }
            if (n == 0) return@forEachIndexed
            val mine = c.isUpperCase()
            when (i) {
                0 -> {
                    require(!mine) { "Character 1 (O's bar) holds X's checkers." }
                    cpu[24] = n
                }
                25 -> {
                    require(mine) { "Character 26 (X's bar) holds O's checkers." }
                    human[24] = n
                }
                else -> if (mine) human[i - 1] = n else cpu[24 - i] = n
            }
        }
        // The exponent is clamped to 0..12, so "1" gives a cube of 2, while 1 becomes the default
        // CubeState.
        val cube = 1 shl f[1].toInt().coerceIn(0, 12)
        // -1 maps to the cpu as owner, 1 to the human, and anything else to -1 (centered).
        val owner = when (f[2].toInt()) { -1 -> 1; 1 -> 0; else -> -1 }
        val side = if (f[3].toInt() == -1) 1 else 0
        val doubled = f[4] in setOf("D", "B", "R")
        // "52" gives Dice(5, 2); "00" and a pending double give no dice.
        val dice = f[4].takeIf { !doubled && it != "00" }?.let { Dice(it[0].digitToInt(), it[1].digitToInt()) }
        val length = f[8].toInt()
        // Bit 0 of the flags means Crawford in a match and Jacoby in money play (length 0).
        val flags = f[7].toInt()
        return PositionSetup(
            board = checked(human, cpu),
            onRoll = side,
            dice = dice,
            cube = if (cube == 1) CubeState() else CubeState(cube, owner),
            matchLength = length,
            score = listOf(f[5].toInt(), f[6].toInt()),
            crawford = length > 0 && flags and 1 == 1,
            jacoby = length == 0 && flags and 1 == 1,
            doubled = doubled,
            format = "XGID",
        )
    }

    fun toXgid(s: PositionSetup): String {
        val chars = buildString {
            // Slot 0 holds the cpu's bar, slot 25 the human's bar, and slots 1..24 the shared
            // points.
            for (point in 0..25) {
                val count: Int
                val mine: Boolean
                when (point) {
                    0 -> { count = s.board.count(1, 24); mine = false }
                    25 -> { count = s.board.count(0, 24); mine = true }
                    else -> {
                        val humanSide = s.board.count(0, point - 1)
                        // The human count is checked first; checked forbids both sides sharing a
                        // point, so only one count is non-zero.
                        count = if (humanSide > 0) humanSide else s.board.count(1, 24 - point)
                        mine = humanSide > 0
                    }
                }
                // A count of 3 is written as 'C' for the human or 'c' for the cpu.
                append(if (count == 0) '-' else (if (mine) 'A' else 'a') + count - 1)
            }
        }
        // A cube of 4 gives exponent 2.
        val cube = s.cube.value.countTrailingZeroBits()
        // This inverts the owner mapping of parseXgid: centered is 0, human 1, cpu -1.
        val owner = if (s.cube.value == 1 || s.cube.owner == -1) 0 else if (s.cube.owner == 0) 1 else -1
        val dice = s.dice.takeUnless { s.doubled }?.let { "${it.d1}${it.d2}" }
            ?: if (s.doubled) "D" else "00"
        val flags = if (s.matchLength > 0) { if (s.crawford) 1 else 0 } else if (s.jacoby) 1 else 0
        return "XGID=$chars:${cube}:${owner}:${if (s.onRoll == 0) 1 else -1}:${dice}:${s.score[0]}:" +
            "${s.score[1]}:${flags}:${s.matchLength}:10"
    }

    // Unpacks base64 digits into a bit stream, most significant bit of each byte first.
    private fun bytes(id: String, n: Int): ByteArray {
        // A character's index in the alphabet is its 6-bit value.
        val v = id.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(it)
            .also { x -> require(x >= 0) { "\"$it\" cannot appear in a GNU ID." } } }
        val out = ByteArray(n)
        var bit = 0
        for (six in v) repeat(6) {
            val on = (six shr (5 - it)) and 1 == 1
            // Bits past n bytes are dropped, so 14 characters give 84 bits of which 80 are kept.
            if (on && bit / 8 < n) out[bit / 8] = (out[bit / 8].toInt() or (0x80 ushr (bit % 8))).toByte()
            bit++
        }
        return out
    }

    private fun ids(data: ByteArray, chars: Int): String {
        // Bits past the data read as 0, which pads the last character.
        fun bit(index: Int) = index / 8 < data.size && (data[index / 8].toInt() shr (7 - index % 8)) and 1 == 1
        return buildString { repeat(chars) { c ->
            var six = 0
            repeat(6) { six = (six shl 1) or if (bit(c * 6 + it)) 1 else 0 }
            append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"[six])
        } }
    }

    // GNU keys are read least significant bit first within each byte.
    private fun bit(data: ByteArray, index: Int) = (data[index / 8].toInt() shr (index % 8)) and 1
    /**
     * The bit at from has weight 1, the next weight 2, and so on.
     */
    private fun bits(data: ByteArray, from: Int, n: Int) = (0 until n).sumOf { bit(data, from + it) shl it }

    fun parseGnu(positionId: String, matchId: String? = null): PositionSetup {
        val position = bytes(positionId, 10)
        val boards = Array(2) { IntArray(25) }
        var side = 0
        var point = 0
        var bit = 0
        // Run-length decoding: a 1 adds a checker to the current slot and a 0 closes it, while 25
        // zeros close a side. For example, 1,1,0 puts two checkers in slot 0.
        while (bit < 80) {
            if (bit(position, bit++) == 1) {
                require(side < 2) { "This Position ID has too many checkers." }
                boards[side][point]++
            } else {
                point++
                if (point != 25) continue
                point = 0
                if (++side == 2) break
            }
        }
        if (matchId == null) {
            // Without a match ID the human is taken as on roll, so the second half of the key is
            // the human's.
            return PositionSetup(checked(boards[1], boards[0]), 0, format = "GNU ID")
        }
        val match = bytes(matchId, 9)
        val cube = 1 shl bits(match, 0, 4)
        val owner = when (bits(match, 4, 2)) { 0 -> 1; 1 -> 0; else -> -1 }
        val onRoll = if (bits(match, 6, 1) == 1) 0 else 1
        val crawford = bits(match, 7, 1) == 1
        val doubled = bits(match, 12, 1) == 1
        val d1 = bits(match, 15, 3)
        val d2 = bits(match, 18, 3)
        val length = bits(match, 21, 15)
        val opponentScore = bits(match, 36, 15)
        val humanScore = bits(match, 51, 15)
        // Jacoby is in force when bit 66 is clear.
        val jacoby = bit(match, 66) == 0
        // The first half of the key always belongs to the side not on roll.
        val (human, cpu) = if (onRoll == 0) boards[1] to boards[0] else boards[0] to boards[1]
        return PositionSetup(
            checked(human, cpu),
            onRoll,
            takeIf { d1 in 1..6 && d2 in 1..6 }?.let { Dice(d1, d2) },
            if (cube == 1) CubeState() else CubeState(cube, owner),
            length,
            listOf(humanScore, opponentScore),
            crawford,
            jacoby,
            doubled,
            "GNU ID",
        )
    }

    fun toGnu(s: PositionSetup): String {
        // Each side writes its 25 slots as one 1 per checker plus a closing 0, so 15 checkers give
        // 40 bits per side and 80 bits in total.
        val sides = listOf(Player.other(s.onRoll), s.onRoll).flatMap { player ->
            (0..24).flatMap { point -> List(s.board.count(player, point)) { true } + false }
        }
        val position = ByteArray(10)
        sides.forEachIndexed { i, checker -> if (checker) position[i / 8] = (position[i / 8].toInt() or (1 shl (i % 8))).toByte() }
        val match = ByteArray(9)
        fun put(from: Int, n: Int, v: Int) = repeat(n) { if (v shr it and 1 == 1) match[(from + it) / 8] =
            (match[(from + it) / 8].toInt() or (1 shl ((from + it) % 8))).toByte() }
        put(0, 4, s.cube.value.countTrailingZeroBits())
        // Centered is written as 3, which parseGnu reads back as -1.
        put(4, 2, if (s.cube.value == 1 || s.cube.owner == -1) 3 else if (s.cube.owner == 0) 1 else 0)
        put(6, 1, if (s.onRoll == 0) 1 else 0)
        put(7, 1, if (s.crawford) 1 else 0)
        put(8, 3, 1)
        put(11, 1, if (s.onRoll == 0) 1 else 0)
        put(12, 1, if (s.doubled) 1 else 0)
        put(15, 3, s.dice?.d1 ?: 0)
        put(18, 3, s.dice?.d2 ?: 0)
        put(21, 15, s.matchLength)
        // score[1] goes to bits 36..50 and score[0] to bits 51..65, as parseGnu reads them.
        put(36, 15, s.score[1])
        put(51, 15, s.score[0])
        put(66, 1, if (s.jacoby) 0 else 1)
        // The 80 position bits encode into 14 characters and the 72 match bits into 12.
        return "${ids(position, 14)}:${ids(match, 12)}"
    }

    private fun checked(human: IntArray, cpu: IntArray): Board {
        require(human.sum() <= 15 && cpu.sum() <= 15) { "One side has more than 15 checkers." }
        for (aiPoint in 0 until 24) {
            // Human slot p and cpu slot 23 - p are the same point; the bar slots are not compared.
            require(human[aiPoint] == 0 || cpu[23 - aiPoint] == 0) {
                "Both sides have checkers on point ${aiPoint + 1}."
            }
        }
        return Board.fromSides(human, cpu)
    }
}
