/*
 * Wraps the positions DAO to list learned positions, clear learned marks, trim the learned list
 * and delete positions undoably. removeForUndo snapshots a position and its folder links before
 * deleting it, and restore reinserts that snapshot.
 */
package com.pellevan.backgammonplyground.data

class PositionsRepository(private val db: AppDatabase) {
    private val dao = db.positions()

    /** Every learned position that decodes; rows that fail to decode are skipped. **/
    suspend fun learned(): List<SavedPosition> = dao.learned().mapNotNull { decode(it) }

    /**
     * Remove these positions from the learned set (un-learn). Pass [resetCounters] to also zero
     * the position's counters.
     */
    suspend fun unlearn(ids: Collection<Long>, resetCounters: Boolean = false) {
        for (id in ids) {
            dao.setLearned(id, null)
            if (resetCounters) {
                // Ids with no stored row skip the counter reset.
                dao.position(id)?.let { dao.update(it.copy(mistakes = 0, checkouts = 0, snoozed = 0)) }
            }
        }
    }

    suspend fun trimLearned(keep: Int): Int {
        // Keeps the first [keep] learned positions and drops the rest through the sync DAO.
        val old = dao.learned().drop(keep.coerceAtLeast(0))
        for (p in old) db.sync().dropPosition(p.id)
        return old.size
    }

    /**
     * Delete a position and capture its folders, so [restore] can undo the deletion.
     */
    suspend fun removeForUndo(id: Long): DeletedPosition? {
        // An unknown id deletes nothing and returns null.
        val e = dao.position(id) ?: return null
        // Read before remove runs, while the links still exist.
        val cats = dao.categoriesOf(id)
        remove(id)
        return DeletedPosition(e, cats)
    }

    /** Undo a delete: restore the position + those of its folders that still exist (no-op if it still exists). */
    suspend fun restore(d: DeletedPosition) {
        // Skipping here avoids inserting a second row with the same id.
        if (dao.position(d.entity.id) != null) return
        dao.insert(d.entity)
        // Folders deleted since the snapshot are left out.
        val existing = dao.categories().map { it.id }.toSet()
        d.folders.filter { it in existing }.forEach { dao.link(PositionCategoryEntity(d.entity.id, it)) }
    }

}
