/*
 * Lists the keys under which screens publish actions on a CommandBoard, which looks up
 * registrations by matching these values.
 */
package com.pellevan.backgammonplyground.ui.shell

/** Commands that can be published on a [CommandBoard]. */
enum class Cmd {
    CLOSE_VIEW, ROLL_DONE, DOUBLE, HINT, MARK, MAX_BEAROFF, KEEP_ROLLING, BACK_TO_GAME,
    AUTOFINISH, RESIGN, NEXT_GAME, LAST_SUMMARY, TOGGLE_STATS, ABANDON, ANALYZE_NOW,
    ANALYZE_AGAIN, RESTORE_ORIGINAL, STOP_ANALYSIS, DEEP_DIVE,
    REVIEW_MATCH, REVIEW_MISTAKES, REVIEW_MARKED, PREVIOUS,
    NEXT, SUMMARY, SAVE_POSITION, SAVE_MATCH, SAVE_GAME, SAVE_BOARD, SAVE_TOP5,
    UNDO, COPY_POSITION, COPY_XGID, COPY_GNU_ID, IMPORT_XGID,
}
