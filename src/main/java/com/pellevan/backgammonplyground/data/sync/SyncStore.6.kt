/*
 * Applies one incoming deletion to the local store and records it. The record's uid is mapped to
 * its local id by kind, and the matching rows and their dependents are removed. Any stashed
 * "dropped" time is then replaced by a "deleted" tombstone stamped with the deletion's time.
 * Actual removals are counted per kind.
 */
package com.pellevan.backgammonplyground.data.sync

class SyncStore(private val dao: SyncDao) {
    /** Number of added, changed and removed entities per kind. */
    private class Counts {
        val added = HashMap<String, Int>()
        val changed = HashMap<String, Int>()
        val removed = HashMap<String, Int>()
        /**
         * Increments the kind's tally, starting from 0 when absent, and returns put's previous
         * value; the first call stores 1 and returns null.
         */
        fun one(map: HashMap<String, Int>, kind: String): Int? = map.put(kind, (map[kind] ?: 0) + 1)
    }

    private suspend fun delete(counts: Counts, d: Deletion) {
        val (kind, uid) = d.ref
        var removed = false
        if (kind == "link") {
            // A link uid is "<position uid>/<category uid>".
            val parts = uid.split('/', limit = 2)
            // A uid without '/' yields one part, so nothing is unlinked; link deletions never set
            // removed and are never counted.
            if (parts.size == 2) {
                val pLid = dao.localId("position", parts[0])
                val cLid = dao.localId("category", parts[1])
                if (pLid != null && cLid != null) dao.unlink(pLid, cLid)
            }
        } else {
            // An unknown or already-absent record has nothing here to remove, but
            // its deletion still becomes a tombstone below.
            val lid = dao.localId(kind, uid)
            if (lid != null) {
                // Only existing match, set, blunder, position and category rows count as removed;
                // game and setpos are deleted uncounted, and unknown kinds change nothing.
                when (kind) {
                    "match" -> if (dao.match(lid) != null) { dao.deleteGamesOf(lid); dao.deleteMatch(lid); removed = true }
                    "game" -> dao.deleteGame(lid)
                    "set" -> if (dao.set(lid) != null) { dao.deleteSet(lid); removed = true }
                    "blunder" -> if (dao.blunder(lid) != null) { dao.deleteBlunder(lid); removed = true }
                    "position" -> if (dao.position(lid) != null) {
                        // Links to the position are dropped first, so none still refers to the
                        // deleted row.
                        dao.unlinkPosition(lid); dao.deletePosition(lid); removed = true
                    }
                    "setpos" -> dao.deleteSetPosition(lid)
                    "category" -> if (dao.category(lid) != null) {
                        dao.unlinkCategory(lid); dao.deleteCategory(lid); removed = true
                    }
                }
            }
        }
        // A deletion supersedes anything stashed from the remote version; the
        // tombstone then carries the deletion's own time.
        dao.deleteTime(kind, uid, "dropped")
        dao.putTime(
            SyncTimeEntity(kind, uid, "deleted", d.at),
        )
        if (removed) counts.one(counts.removed, kind)
    }
}
