/*
 * Counts marked blunders whose positions are not yet in the position library, and re-inserts
 * blunder rows. markedCount decodes stored records and passes them to notInLibrary for filtering.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.DecisionRecord
import com.pellevan.backgammonplyground.core.StudyPosition

class Repository(
    private val db: AppDatabase,
    private val dao: MatchDao,
) {
    /** Number of marked blunders whose position is not yet in the library. */
    suspend fun markedCount(): Int {
        val marked = dao.blunders(true).mapNotNull { e ->
            runCatching { SavedBlunder(e, appJson.decodeFromString<DecisionRecord>(e.record)) }.getOrNull()
        }
        return notInLibrary(marked).size
    }

    /** Drop marked blunders whose position is already in the library. */
    private suspend fun notInLibrary(marked: List<SavedBlunder>): List<SavedBlunder> {
        if (marked.isEmpty()) return marked
        // A position saved doubled and undoubled gives two distinct keys.
        val keys = db.positions().all().mapTo(HashSet()) { it.xgid to it.doubled }
        val cache = HashMap<Long, Boolean>()
        return marked.filter { b ->
            val j = cache.getOrPut(b.entity.matchId) { dao.match(b.entity.matchId)?.jacoby ?: false }
            val p = StudyPosition.of(b.decision, b.entity.matchLength, j)
            // Blunders yielding no study position are kept and counted.
            p == null || (p.xgid to p.doubled) !in keys
        }
    }

    suspend fun restoreBlunder(e: BlunderEntity) {
        dao.insertBlunder(e)
    }

}
