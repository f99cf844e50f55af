/*
 * Stores remote position-category links locally: link maps each half of the uid through dao to an
 * existing local id, then writes the link and its sync times.
 */
package com.pellevan.backgammonplyground.data.sync

import com.pellevan.backgammonplyground.data.PositionCategoryEntity

class SyncStore(val dao: SyncDao) {

    private class Counts {

        val added = HashMap<String, Int>()

        val changed = HashMap<String, Int>()

        val removed = HashMap<String, Int>()

        /**
         * Adds one to the count for kind, starting from zero, and returns the prior count, or null
         * if kind had none.
         */
        fun HashMap<String, Int>.one(kind: String): Int? = put(kind, (get(kind) ?: 0) + 1)
    }

    // Resolves a "position/category" uid to local ids that still exist, stores the link,
    // clears its deletion time and, when a time is given, records when it was linked.
    private suspend fun Counts.link(ref: Ref, at: Long) {
        // Limit 2 keeps later slashes in the category half, so "p/c/x" gives "p" and "c/x".
        val keys = ref.uid.split('/', limit = 2)
        // A missing local id or row returns before any write.
        val position = dao.localId(KIND_POSITION, keys[0])?.takeIf { dao.position(it) != null } ?: return
        val category = dao.localId(KIND_CATEGORY, keys[1])?.takeIf { dao.category(it) != null } ?: return
        dao.link(PositionCategoryEntity(position, category))
        dao.deleteTime(KIND_LINK, ref.uid, SIDE_DELETED)
        // A time of zero or less skips the linked time.
        if (at <= 0L) return
        dao.putTime(SyncTimeEntity(KIND_LINK, ref.uid, SIDE_LINKED, at))
    }

    companion object {
        // Markers tying sync rows and remote refs to their meaning.

        const val KIND_POSITION = "position"

        const val KIND_CATEGORY = "category"

        const val KIND_LINK = "link"

        const val SIDE_DELETED = "deleted"

        const val SIDE_LINKED = "linked"
    }
}
