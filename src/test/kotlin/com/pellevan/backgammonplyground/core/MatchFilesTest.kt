/*
 * Reads match files from bytes and replays them into games, checking scores, results and each
 * game's decisions. The .mat tests share one text match and edit a single move to make it either
 * illegal or unreadable. The .xg test builds a minimal archive in memory from fixed-size
 * little-endian records, then merges its cube analysis into the replay of the same match.
 */
package com.pellevan.backgammonplyground.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MatchFilesTest {

    // Entries from column 20 on are the right-hand player's.
    private val mat = """
        ; [Player 1 "Alice"]
         3 point match

         Game 1
         Alice : 0                  Bob : 0
          1) 31: 8/5 6/5             52: 13/8 13/11
          2)  Doubles => 2            Drops
              Wins 1 point

         Game 2
         Alice : 1                  Bob : 0
          1)                         42: 8/4 6/4
          2) 61: 13/7 8/7             Doubles => 2
          3)  Takes
                                      Wins 2 points
    """.trimIndent()

    @Test
    fun matFileReplaysToItsFinalScore() {
        // read takes a name and raw bytes and returns a Result, so getOrThrow fails the test with
        // the parse error itself.
        val read = MatchFileRead.read("short.mat", mat.toByteArray()).getOrThrow()
        assertEquals(listOf("Alice", "Bob"), read.match.names)
        val im = MatImport.replay(read.match, you = 0)
        // Alice took 1 point in game 1 and Bob 2 in game 2, so the score is 1-2 in a 3-point match
        // and there is no winner yet.
        assertEquals(listOf(1, 2), im.score)
        assertNull(im.winner)
        val (g1, g2) = im.games.map { it.state }
        assertEquals(GameResult(0, WinType.SINGLE, 1, byPass = true), g1.result)
        // A win that neither a pass nor a bear-off ended is a resignation, here on a taken cube of 2.
        assertEquals(GameResult(1, WinType.SINGLE, 2, resigned = true), g2.result)
        // Bob's move with 52 is preceded by a recorded no-double, and the game ends with Alice's
        // double and Bob's drop.
        assertEquals(
            listOf(DecisionKind.CHECKER, DecisionKind.NO_DOUBLE, DecisionKind.CHECKER, DecisionKind.DOUBLE, DecisionKind.PASS),
            g1.decisions.map { it.kind },
        )
        assertTrue(g1.decisions.all { it.pending })
    }

    @Test
    fun malformedMatFileIsRejected() {
        // The move 8/1 covers seven pips where the roll leaves a 1 to play, so it reads as a move
        // but is illegal, and the replay throws with the game named first.
        val illegal = mat.replace("61: 13/7 8/7", "61: 13/7 8/1")
        val e = assertFailsWith<MatImport.FormatException> { MatImport.replay(MatImport.parse(illegal), 0) }
        assertTrue(e.message!!.startsWith("Game 2:"))
        // An unreadable move leaves out its own game alone when bad games are skipped.
        val unreadable = MatImport.replay(MatImport.parse(mat.replace("61: 13/7 8/7", "61: 13/7 8/x")), 0, skipBad = true)
        // Game 2 is dropped and reported in skipped under its number, while game 1 still replays.
        assertEquals(listOf(1), unreadable.games.map { it.number })
        assertEquals(2, unreadable.skipped.single().first)
    }

    private fun le(b: ByteArray) = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

    // One 2560-byte record of the match stream: its type byte and little-endian fields.
    private fun record(type: Int, vararg fields: Pair<Int, Number>) = ByteArray(2560).also { r ->
        r[8] = type.toByte()
        // The Kotlin type of each value picks the put call, so 0.5f is written as a float and 3 as
        // an int.
        for ((at, v) in fields) if (v is Float) le(r).putFloat(at, v) else le(r).putInt(at, v.toInt())
    }

    // The archive: header, the stream stored uncompressed as "temp.xg", its registry entry, trailer.
    private fun xgFile(vararg records: ByteArray): ByteArray {
        // The records are joined in the order given into one stream.
        val stream = records.reduce(ByteArray::plus)
        val registry = ByteArray(532).also { r ->
            r[0] = 7
            "temp.xg".toByteArray().copyInto(r, 1)
            le(r).putInt(512, stream.size).putInt(516, stream.size).putInt(520, 0)
            r[528] = 1
        }
        val trailer = ByteArray(36).also { le(it).putInt(4, 1).putInt(12, 532).putInt(16, stream.size) }
        // The header is 8232 bytes with one int at its start, and the parts follow in order
        // header, stream, registry, trailer; the trailer holds 532, the registry's length, and the
        // stream's length.
        return ByteArray(8232).also { le(it).putInt(0, 1213024082) } + stream + registry + trailer
    }

    @Test
    fun xgFileImportsWithItsCubeAnalysis() {
        val bytes = xgFile(
            record(0, 556 to 1229737284, 92 to 3),
            record(1, 48 to 1),
            // Alice (actif 1) opens 31: 8/5 6/5, steps zero-based.
            record(3, 64 to 1, 100 to 3, 104 to 1, 68 to 7, 72 to 4, 76 to 5, 80 to 4, 84 to -1, 2308 to 1),
            // Bob doubles at 3-ply, Alice drops: no double 0.5, double/take 0.4, double/pass 1.0.
            record(2, 12 to -1, 16 to 1, 20 to 0, 92 to 2, 152 to 0.5f, 156 to 0.4f, 160 to 1.0f),
            record(4, 24 to -1, 28 to 1),
        )
        val read = MatchFileRead.read("short.xg", bytes).getOrThrow()
        val xg = read.xg!!
        assertEquals(3, read.match.rules.length)
        val im = XgImport.withAnalysis(MatImport.replay(read.match, 0), xg, 0)
        // Alice's drop of Bob's double gives Bob one point, so the score is 0-1.
        assertEquals(listOf(0, 1), im.score)
        // The single game holds exactly three decisions: Alice's opening move, Bob's double and
        // Alice's pass.
        val (checker, double, pass) = im.games.single().state.decisions
        // With zero-based steps, 8/5 becomes 7 to 4 and 6/5 becomes 5 to 4.
        assertEquals(Move(listOf(Step(7, 4), Step(5, 4))), checker.move)
        assertTrue(checker.pending)
        assertEquals("3-ply", double.cubeEval!!.level)
        // Worked from the record's equities: doubling costs 0.5 - min(0.4, 1.0) = 0.1 against no
        // double, and passing gives up 1.0 - 0.4 = 0.6 against taking.
        assertEquals(0.1f, double.error!!, 1e-5f)
        assertEquals(0.6f, pass.error!!, 1e-5f)
        // The cube decisions that carry analysis are no longer pending, while the checker move,
        // which has none, stays pending.
        assertTrue(!double.pending && !pass.pending && double.counted)
    }
}
