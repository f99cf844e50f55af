/*
 * Wraps a PositionDao for folder counts, a one-time folder migration and filing reviewed blunders
 * into folders. fileErrors either hands every error to addBlunders with folder id -1 or splits
 * them by CHECKER and CUBE label, resolving each folder through linkedFolder first. addBlunders
 * collects the (xgid, doubled) pairs already stored and saves only new positions, growing that set
 * as it goes.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.AutoLabel
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.StudyPosition

class PositionsRepository(
    private val dao: PositionDao
) {

    // ---- Folders -------------------------------------------------------

    suspend fun categories(): List<CategoryCount> = dao.categories()

    suspend fun uncategorizedCount(): Int = dao.uncategorized()

    // ---- Auto-filing of blunders into folders --------------------------

    // Renames the reserved Checker / Cube sort folders and clears their auto-add flag. Returns
    // true only when a flag actually changed.
    suspend fun migrateFolders074(): Boolean {
        // Renames alone never set this, so a run that only renames still returns false.
        var changed = false
        for (c in dao.categories()) {
            if (!isSortFolder(c.filter)) continue
            // Only reserved sort folders (identified by their filter, not by name) are renamed,
            // so a custom folder named e.g. "Checker blunders" is left alone.
            when (c.name) {
                "Checker blunders" -> dao.renameCategory(c.id, "Checker")
                "Cube blunders" -> dao.renameCategory(c.id, "Cube")
            }
            if (c.autoAdd) { // clear the auto-add flag
                changed = true
                dao.setAutoAdd(c.id, false)
            }
        }
        return changed
    }

    /**
     * File reviewed [errors] into folders. If [split] is set, each error is filed into the
     * folder linked to its CHECKER and/or CUBE label (created if needed). If not, all errors are
     * passed to [addBlunders] with folder id -1. A position already present is skipped. Returns
     * the number added.
     */
    suspend fun fileErrors(
        errors: List<SavedBlunder>,
        split: Boolean,
        jacoby: suspend (matchId: Long?) -> Boolean
    ): Int {
        if (!split) {
            // -1 checks for duplicates against all saved positions.
            return addBlunders(errors, -1L, jacoby)
        }
        var added = 0
        for (kind in listOf(AutoLabel.CHECKER, AutoLabel.CUBE)) {
            // An error carrying both labels lands in both subsets, so it is filed into both
            // folders and counted twice in the total.
            val subset = errors.filter { kind.name in it.labels }
            if (subset.isEmpty()) continue
            // Resolve the folder by its linked filter, creating it if needed.
            val folderId = linkedFolder(setOf(kind.name), true)
            // A null folder id drops that label's errors without counting them.
            if (folderId != null) added += addBlunders(subset, folderId, jacoby)
        }
        return added
    }

    suspend fun addBlunders(blunders: List<SavedBlunder>, folderId: Long, jacoby: suspend (matchId: Long?) -> Boolean): Int {
        // With -1 the check spans every saved position; otherwise only the target folder, so a
        // position held in another folder is still added.
        val existing = (if (folderId == -1L) dao.all()
                         else dao.inCategory(folderId)).map { it.xgid to it.doubled }.toHashSet()
        var added = 0
        for (b in blunders) {
            // jacoby is called once per blunder with its match id, and blunders that
            // StudyPosition.of cannot build are skipped.
            val pos = StudyPosition.of(b.decision, b.entity.matchLength, jacoby(b.entity.matchId)) ?: continue
            // The key is xgid plus doubled, so one xgid with different doubled flags counts as two
            // positions.
            if ((pos.xgid to pos.doubled) in existing) continue
            val analysis = if (b.decision.checker != null || b.decision.cubeEval != null)
                PositionAnalysis(b.decision.checker, b.decision.cubeEval, "Game analysis") else null
            save(
                position = pos, title = "Blunder list", note = "", folderIds = listOf(folderId),
                analysis = analysis, labels = b.labels, answer = MyAnswer.played(b.decision)
            )
            // Recording the pair keeps a repeat within the same input list from being saved twice.
            existing += pos.xgid to pos.doubled
            added++
        }
        return added
    }

}
