/*
 * String tags naming each data-table kind that syncs, plus one set grouping some of them.
 */
package com.pellevan.backgammonplyground.data.sync

/** Data-table kinds that sync. match/game/set/setpos/answer are the FINAL kinds;
 *  blunder/category/position/link are not in that set. */
object Kind {
    const val MATCH = "match"
    const val GAME = "game"
    const val BLUNDER = "blunder"
    const val CATEGORY = "category"
    const val POSITION = "position"
    const val LINK = "link"
    const val SET = "set"
    const val SET_POSITION = "setpos"
    const val ANSWER = "answer"
    /**
     * Membership checks against FINAL compare plain strings, so a kind tag must match these exact
     * lowercase values.
     */
    val FINAL = setOf(MATCH, GAME, SET, SET_POSITION, ANSWER)
}
