/*
 * Round-trips position IDs. An XGID found inside surrounding text must yield its dice, score,
 * match length and Crawford flag, account for fifteen checkers on side 0 counting those borne off,
 * and write back unchanged. A GNU ID must parse to the starting board, and an XGID converted to
 * GNU and parsed again may differ only in its format field.
 */
package com.pellevan.backgammonplyground.core

import kotlin.test.Test
import kotlin.test.assertEquals

class PositionIdsTest {

    @Test
    fun xgidParsesAndWritesBack() {
        val xgid = "XGID=-b--B-D-C----D-b-d-dc-B---:0:0:1:53:0:8:1:9:10"
        val s = PositionIds.parse("Position: $xgid")
        assertEquals(Dice(5, 3), s.dice)
        assertEquals(listOf(0, 8), s.score)
        assertEquals(9, s.matchLength)
        assertEquals(true, s.crawford)
        assertEquals(15, (0..24).sumOf { s.board.count(0, it) } + s.board.off(0))
        assertEquals(xgid, PositionIds.toXgid(s))
    }

    @Test
    fun gnuIdsParseAndWriteBack() {
        assertEquals(Board.INITIAL, PositionIds.parse("4HPwATDgc/ABMA").board)
        val s = PositionIds.parseXgid("XGID=dCCB-CB--A--A----b-bbcb---:1:-1:-1:42:14:13:0:15:10")
        val gnu = PositionIds.toGnu(s)
        val back = PositionIds.parse(gnu)
        assertEquals(s.copy(format = "GNU ID"), back)
        assertEquals(gnu, PositionIds.toGnu(back))
    }
}
