/*
 * Holds a fixed catalogue of six reference positions: one checker play and one cube decision at
 * each of the three difficulty levels. Callers can pick either kind. Each entry parses its XGID
 * only when its setup is first read, so building this list does no parsing.
 */
package com.pellevan.backgammonplyground.core

object ReferencePositions {
    /**
     * List order is kept by of(), so each kind comes back running easy, average, hard.
     */
    val all: List<ReferencePosition> = listOf(
        // ---- checker plays ----
        ReferencePosition(
            cube = false, difficulty = RefDifficulty.EASY,
            xgid = "XGID=-b--B-D-C----D-b-d-dc-B---:0:0:1:53:0:8:1:9:10",
            note = "6 legal plays",
        ),
        ReferencePosition(
            cube = false, difficulty = RefDifficulty.AVERAGE,
            xgid = "XGID=dCCB-CB--A--A----b-bbcb---:0:0:1:42:14:13:1:15:10",
            note = "19 legal plays",
        ),
        ReferencePosition(
            cube = false, difficulty = RefDifficulty.HARD,
            xgid = "XGID=-b-a--EaB--AbDAa-c-e----AA:0:0:1:44:13:2:0:15:10",
            note = "a double, 58 legal plays",
        ),
        // ---- cube decisions ----
        ReferencePosition(
            cube = true, difficulty = RefDifficulty.EASY,
            xgid = "XGID=-aCaCDCB------------bbbdc-:0:0:1:00:0:0:0:11:10",
            note = "a clear decision",
        ),
        ReferencePosition(
            cube = true, difficulty = RefDifficulty.AVERAGE,
            xgid = "XGID=-bBBBBCA-----a---b-bCbbbb-:0:0:1:00:9:6:0:11:10",
            note = "close",
        ),
        ReferencePosition(
            cube = true, difficulty = RefDifficulty.HARD,
            xgid = "XGID=-aaB-BB-B-B-cC---cbe----B-:0:0:1:00:2:3:0:11:10",
            note = "close, with contact on both sides",
        ),
    )

    /**
     * Builds a new list on every call: of(true) yields the three cube decisions and of(false) the
     * three checker plays.
     */
    fun of(cube: Boolean) = all.filter { it.cube == cube }
}
