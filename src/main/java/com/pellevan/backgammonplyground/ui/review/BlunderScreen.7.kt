/*
 * Moves one saved blunder from the review list into the positions repository, passing a suspending
 * Jacoby lookup that both filing calls receive, then deletes it.
 */
package com.pellevan.backgammonplyground.ui.review

import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.data.SavedBlunder

// Suspending action that keeps a blunder from the review screen.

/** Keep a blunder: file it with the positions repository (as a split blunder when
 *  split is set and it has no CHECKER or CUBE label), then remove it from the blunders. */
suspend fun keepBlunder(app: PlyGroundApp, b: SavedBlunder, split: Boolean) {
    // A match that can't be found counts as played with the Jacoby rule.
    val isJacoby: suspend (Long) -> Boolean = { matchId: Long -> app.repository.match(matchId)?.jacoby ?: true }
    val blocking = "CHECKER" in b.labels || "CUBE" in b.labels
    // For example, with split set and labels containing CUBE, the blunder still goes to
    // fileErrors, with split passed as true.
    if (split && !blocking) app.positions.addBlunders(listOf(b), -1L, isJacoby)
    else app.positions.fileErrors(listOf(b), split, isJacoby)
    // Runs only after filing returns, so if filing throws, the blunder stays saved.
    app.repository.removeBlunder(b.entity.id)
}
