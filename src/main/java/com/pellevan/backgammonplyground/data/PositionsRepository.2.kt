/*
 * Manages position folders (categories) through PositionDao, where each folder is found by its
 * encoded label filter key rather than by its name. Lookups read the whole category list and take
 * the first match, and any new folder gets a sort value one above the current maximum so it lists
 * last. Favourites is a folder keyed by a fixed marker. Positions are added to or taken out of it
 * through link rows.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.Labels

class PositionsRepository(private val dao: PositionDao) {
    /** The folder whose filter key matches [filter], optionally creating it. */
    suspend fun linkedFolder(filter: Set<String>, create: Boolean): Long? {
        val key = Labels.encode(filter)
        // If several folders share the key, the first one the DAO returns wins.
        dao.categories().firstOrNull { it.filter == key }?.let { return it.id }
        if (!create) return null
        // Sort values 1, 4 and 2 give 5 here, and an empty table gives 1.
        val next = (dao.categories().maxOfOrNull { it.sort } ?: 0) + 1
        return dao.insertCategory(CategoryEntity(name = Labels.folderName(filter), sort = next, filter = key))
    }

    suspend fun setAutoAdd(id: Long, on: Boolean) {
        dao.setAutoAdd(id, on)
    }

    /** The user's Favourites folder id, optionally creating it. */
    suspend fun favouritesFolder(create: Boolean): Long? {
        val cats = dao.categories()
        // Prefer the marker-keyed folder, then an unkeyed folder that
        // already carries this name ignoring case (adopting it).
        cats.firstOrNull { it.filter == "favourites" }?.let { return it.id }
        val existing = cats.firstOrNull { it.filter == null && it.name.equals("Favourites", ignoreCase = true) }
        // The adopted folder gets the marker key, so later calls match it on the first lookup.
        // This happens even when create is false.
        if (existing != null) { dao.setCategoryFilter(existing.id, "favourites"); return existing.id }
        if (!create) return null
        val next = (cats.maxOfOrNull { it.sort } ?: 0) + 1
        return dao.insertCategory(CategoryEntity(name = "Favourites", sort = next, filter = "favourites"))
    }

    suspend fun isFavourite(id: Long): Boolean {
        // Passing false means checking never creates a folder, though it can still adopt one.
        val fav = favouritesFolder(false) ?: return false
        return dao.categoriesOf(id).contains(fav)
    }
    suspend fun setFavourite(id: Long, on: Boolean) {
        if (on) {
            // With create true, either a match returns or an insert id does, so the result is
            // never null.
            val fav = favouritesFolder(true)!!
            dao.link(PositionCategoryEntity(id, fav))
            dao.setLearned(id, null)
        } else favouritesFolder(false)?.let { dao.unlink(id, it) }
    }

    /** True when [filter] is the single-label CHECKER or CUBE filter key. */
    fun isSortFolder(filter: String?): Boolean =
        filter == Labels.encode(setOf("CHECKER")) || filter == Labels.encode(setOf("CUBE"))

    /** Create an auto-add folder for the given filter labels, sorted last. */
    suspend fun addAutofilter(name: String, filter: Set<String>): Long {
        val cats = dao.categories()
        val next = (cats.maxOfOrNull { it.sort } ?: 0) + 1
        // The name is trimmed before storing.
        return dao.insertCategory(
            CategoryEntity(name = name.trim(), sort = next, filter = Labels.encode(filter), autoAdd = true),
        )
    }

    suspend fun removeAutofilter(id: Long) {
        dao.unlinkFolder(id)
    }
}
