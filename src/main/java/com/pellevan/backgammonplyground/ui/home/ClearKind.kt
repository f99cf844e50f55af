/*
 * Lists the data-clearing actions, each with a list title and the button, question and body text
 * of its confirmation dialog. run carries out the chosen action as a suspending call and sends it
 * either to the app's repository or to its positions store. Each text promises what the action
 * keeps, and the branch in run is what makes that true, so an entry's text and its branch must
 * change together.
 */
package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.PlyGroundApp

/** Kinds of data clearing, with the texts of their confirmation dialogs. */
internal enum class ClearKind(
    val title: String,
    val button: String,
    val question: String,
    val text: String,
) {
    /**
     * The first value is the list title, passed by position; button, question and text fill the
     * confirmation dialog.
     */
    GAME_RECORDS(
        "Clear game records (keep statistics)",
        button = "Clear game records",
        question = "Clear game records?",
        text = "The move-by-move records of finished matches are deleted: those matches " +
            "leave the Match Library and can no longer be reviewed or exported. Their " +
            "results, your statistics and rating, and your blunder list are kept. This " +
            "cannot be undone.",
    ),
    STATISTICS(
        "Clear statistics (keep games)",
        button = "Clear statistics",
        question = "Clear statistics?",
        text = "Statistics and rating start again from zero. Finished matches stay in " +
            "the Match Library for review, marked \"not in statistics\"; a match can " +
            "be counted again from its menu there. The match in progress still counts.",
    ),
    MATCHES(
        "Delete all matches (games and statistics)",
        button = "Delete all matches",
        question = "Delete all matches?",
        text = "All finished matches and games will be deleted, and with them your " +
            "statistics and rating. The match in progress and New errors are kept. " +
            "This cannot be undone.",
    ),
    BLUNDERS(
        "Clear New errors",
        button = "Clear all",
        question = "Clear New errors?",
        text = "All new errors will be removed. Positions you added to My positions, " +
            "your matches and statistics are kept. This cannot be undone.",
    ),
    POSITIONS(
        "Delete all positions (My positions)",
        button = "Delete all positions",
        question = "Delete all positions?",
        text = "Every position in My positions will be deleted, with its analysis, " +
            "notes, your answers and quiz counts. Folders, autofilters and labels " +
            "stay, empty; your matches, statistics and New errors are kept. " +
            "This cannot be undone.",
    ),
    OBSOLETE(
        "Mark all analyses obsolete",
        button = "Mark all obsolete",
        question = "Mark all analyses obsolete?",
        text = "Every analysis in My positions, New errors and New Marked gets " +
            "\"(obsolete)\" after its label. Nothing is analyzed now: the quiz analyzes " +
            "a position again the next time it shows it, at the quiz standard, and you " +
            "can analyze one again from its screen. Analyses read from XG or GNU files " +
            "stay as they are. The app does this by itself after an update that " +
            "changes the searches.",
    );

    /** [olderThanDays] is used by game-record clearing only. */
    suspend fun run(app: PlyGroundApp, olderThanDays: Int?) = when (this) {
        // olderThanDays is passed through unchanged, including null; every other kind ignores it.
        GAME_RECORDS -> app.repository.clearGameRecords(olderThanDays)
        STATISTICS -> app.repository.clearStatistics()
        MATCHES -> app.repository.clearMatchHistory()
        BLUNDERS -> app.repository.clearBlunders()
        // POSITIONS goes to app.positions rather than the repository, as does the first half of
        // OBSOLETE.
        POSITIONS -> app.positions.removeAll()
        // Marks positions first and then blunders, and returns the two results added together with
        // +.
        OBSOLETE -> app.positions.markAllObsolete() + app.repository.markBlundersObsolete()
    }
}
