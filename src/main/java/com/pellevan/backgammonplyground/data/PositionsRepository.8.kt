/*
 * Manages saved positions through the DAO: copying or moving them between folders, flagging them
 * learned, and deleting them. settleAtBalance picks positions with atBalance, then learns or
 * removes each one, and returns how many it handled.
 */
package com.pellevan.backgammonplyground.data

class PositionsRepository(private val dao: PositionDao) {

    companion object {
        /**
         * Folder id that is dropped from move targets and ignored as a move source.
         */
        private const val OUT = -1L
    }

    /** Adds [ids] to [folderIds] (ignoring [OUT]) and unlinks them from [from] unless it is a target. */
    suspend fun moveToFolders(ids: Collection<Long>, from: Long?, folderIds: Collection<Long>) {
        val targets = folderIds.filter { it != OUT }
        // When every target is OUT, nothing changes and the source link stays.
        if (targets.isEmpty()) return
        addToFolders(ids, targets)
        // Example: from=3 and folderIds=[3,5] links ids to 3 and 5 and keeps them in 3.
        if (from == null || from == OUT || from in targets) return
        removeFromFolder(ids, from)
    }

    /** Unlinks [ids] from the folder [folderId]. */
    suspend fun removeFromFolder(ids: Collection<Long>, folderId: Long) {
        for (id in ids) dao.unlink(id, folderId)
    }

    /** Deletes the position outright, removing it from every folder. */
    suspend fun remove(id: Long) {
        // Clears all folder links for the id before deleting the position row.
        dao.unlinkPosition(id)
        dao.deletePosition(id)
    }

    /** Flags a position learned and trims the learned pile to [keep]. */
    suspend fun learn(id: Long, keep: Int) {
        dao.setLearned(id, System.currentTimeMillis())
        trimLearned(keep)
    }

    /**
     * Every position whose quiz balance is at least [min], except those in the
     * favourites folder.
     */
    suspend fun atBalance(min: Int): List<SavedPosition> {
        val favourites = favouritesFolder(create = false)
        return positions(null).filter { fish ->
            fish.quizBalance >= min &&
                (favourites == null || favourites !in dao.categoriesOf(fish.id))
        }
    }

    /** Settles every position at or above [min] balance: [learn] or [remove]. */
    suspend fun settleAtBalance(min: Int, toLearned: Boolean, keep: Int): Int {
        // The list is fixed before any change, so its size is the count settled.
        val fish = atBalance(min)
        for (p in fish) if (toLearned) learn(p.id, keep) else remove(p.id)
        return fish.size
    }
}
