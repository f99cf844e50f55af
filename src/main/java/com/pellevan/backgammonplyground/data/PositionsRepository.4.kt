/*
 * Turns DAO rows into decoded saved positions and keeps categories ordered by their sort field.
 * Position reads choose a query by category id, with -1 meaning uncategorized.
 */
package com.pellevan.backgammonplyground.data

class PositionsRepository(private val dao: PositionDao) {

    // ── Reading ───────────────────────────────────────────────

    /** Positions in one category; null gives all positions, -1 the uncategorized ones. */
    suspend fun positions(categoryId: Long?): List<SavedPosition> {
        val rows = when (categoryId) {
            null -> dao.all()
            -1L -> dao.uncategorizedPositions()
            else -> dao.inCategory(categoryId)
        }
        // Rows that decode maps to null are dropped, not reported.
        return rows.mapNotNull(::decode)
    }

    /**
     * Positions in any of the given categories (-1 stands for uncategorized).
     * A position comes out once, however many of the selected categories it
     * belongs to.
     */
    suspend fun positionsIn(categoryIds: Collection<Long>): List<SavedPosition> {
        // -1 is kept out of inCategories; uncategorized rows are appended and duplicates removed
        // by row id.
        val real = categoryIds.filter { it != -1L }
        val rows = buildList {
            addAll(dao.inCategories(real))
            if (-1L in categoryIds)
                addAll(dao.uncategorizedPositions())
        }.distinctBy { it.id }
        return rows.mapNotNull(::decode)
    }

    /**
     * Returns null when the row is missing or fails to decode.
     */
    suspend fun position(id: Long): SavedPosition? =
        dao.position(id)?.let(::decode)

    suspend fun categoriesOf(id: Long): List<Long> = dao.categoriesOf(id)

    // ── Categories ────────────────────────────────────────────

    suspend fun createCategory(name: String): Long {
        // Sorts 1, 2 and 5 give the new category 6; an empty table gives 1.
        val sort = (dao.categories().maxOfOrNull { it.sort } ?: 0) + 1
        return dao.insertCategory(CategoryEntity(name = name.trim(), sort = sort))
    }

    suspend fun renameCategory(id: Long, name: String) {
        dao.renameCategory(id, name.trim())
    }

    suspend fun deleteCategory(id: Long) {
        dao.unlinkCategory(id)       // detach its positions before deleting it
        dao.deleteCategory(id)
    }

    suspend fun moveCategory(id: Long, by: Int) {
        val all = dao.categories().toMutableList()
        val i = all.indexOfFirst { it.id == id }
        val j = i + by
        if (i < 0 || j < 0 || j >= all.size) return
        // With four categories, index 1 moved by 2 lands at index 3; out-of-range moves write
        // nothing.
        all.add(j, all.removeAt(i))
        // Sorts are renumbered from 0 to list indices, writing only changed rows.
        all.forEachIndexed { index, c -> if (c.sort != index) dao.setSort(c.id, index) }
    }
}
