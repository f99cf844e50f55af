/*
 * Room data access for saved positions, the categories that group them through the
 * position_categories link table, and quiz answers. The learnedAt column splits positions into two
 * sets: most listing and counting queries keep rows where it is null, and learned() returns the
 * rest, so setLearned moves a position between them. Categories also carry a filter string and an
 * autoAdd flag, which unlinkFolder clears together. The link entity declares no foreign keys, so
 * deleting a position or category leaves its link rows in place until unlinkPosition or
 * unlinkCategory removes them.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PositionDao {
    // ── positions ──
    @Insert
    suspend fun insert(p: PositionEntity): Long

    @Update
    suspend fun update(p: PositionEntity)

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM positions WHERE id = :id")
    suspend fun position(id: Long): PositionEntity?

    // ── quiz answers ──
    @Insert
    suspend fun insertAnswer(a: QuizAnswerEntity)

    @Query("SELECT * FROM quiz_answers ORDER BY at")
    suspend fun quizAnswers(): List<QuizAnswerEntity>

    @Query("SELECT * FROM quiz_answers WHERE positionId = :id ORDER BY at")
    suspend fun quizAnswersOf(id: Long): List<QuizAnswerEntity>

    // (position, category name, category id) links
    @Query(
        "SELECT pc.positionId AS positionId, c.name AS name, pc.categoryId AS categoryId " +
            "FROM position_categories pc JOIN categories c ON c.id = pc.categoryId",
    )
    /**
     * The inner join drops links whose category row is gone, and a position in several categories
     * yields one row for each.
     */
    suspend fun folderLinks(): List<FolderLink>
    // positions not yet learned
    @Query("SELECT * FROM positions WHERE learnedAt IS NULL ORDER BY savedAt DESC")
    suspend fun all(): List<PositionEntity>

    @Query(
        "SELECT p.* FROM positions p JOIN position_categories c ON c.positionId = p.id " +
            "WHERE c.categoryId = :categoryId AND p.learnedAt IS NULL ORDER BY p.savedAt DESC",
    )
    suspend fun inCategory(categoryId: Long): List<PositionEntity>

    @Query(
        "SELECT DISTINCT p.* FROM positions p JOIN position_categories c ON c.positionId = p.id " +
            "WHERE c.categoryId IN (:ids) AND p.learnedAt IS NULL",
    )
    /**
     * DISTINCT returns a position linked to several of the requested ids only once; with no ORDER
     * BY, row order is unspecified.
     */
    suspend fun inCategories(ids: List<Long>): List<PositionEntity>

    /**
     * The doubled flag is part of the match, so one xgid can map to two rows.
     */
    @Query("SELECT * FROM positions WHERE xgid = :xgid AND doubled = :doubled LIMIT 1")
    suspend fun find(xgid: String, doubled: Boolean): PositionEntity?

    @Query("DELETE FROM positions WHERE id = :id")
    suspend fun deletePosition(id: Long)

    @Query("DELETE FROM positions")
    suspend fun deleteAllPositions()

    @Query("DELETE FROM position_categories")
    suspend fun unlinkAll()

    // ── categories ──
    @Query(
        "SELECT c.id, c.name, c.sort, " +
            "(SELECT COUNT(*) FROM position_categories pc JOIN positions p ON p.id = pc.positionId " +
            "WHERE pc.categoryId = c.id AND p.learnedAt IS NULL) AS count, " +
            "c.filter, c.autoAdd " +
            "FROM categories c ORDER BY c.sort, c.id",
    )
    /**
     * count comes from a correlated subquery over unlearned linked positions, so an empty category
     * shows 0; rows are sorted by sort, then id.
     */
    suspend fun categories(): List<CategoryCount>

    @Insert
    suspend fun insertCategory(c: CategoryEntity): Long

    @Query("UPDATE categories SET name = :name WHERE id = :id")
    suspend fun renameCategory(id: Long, name: String)

    /**
     * Room stores the Boolean as 0 or 1, matching the autoAdd = 0 written by unlinkFolder.
     */
    @Query("UPDATE categories SET autoAdd = :on WHERE id = :id")
    suspend fun setAutoAdd(id: Long, on: Boolean)

    @Query("UPDATE categories SET filter = :filter WHERE id = :id")
    suspend fun setCategoryFilter(id: Long, filter: String)

    /** Clear a category's filter and turn off auto-add. */
    @Query("UPDATE categories SET filter = NULL, autoAdd = 0 WHERE id = :id")
    suspend fun unlinkFolder(id: Long)

    @Query("UPDATE positions SET labels = :labels WHERE id = :id")
    suspend fun setLabels(id: Long, labels: String)

    /**
     * Rows with null labels are skipped as well, since NULL != '' does not evaluate to true.
     */
    @Query("SELECT id, labels FROM positions WHERE labels != ''")
    suspend fun allLabels(): List<PositionLabels>

    @Query("UPDATE categories SET sort = :sort WHERE id = :id")
    suspend fun setSort(id: Long, sort: Int)

    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategory(id: Long)

    // category links on a single position
    @Query("SELECT categoryId FROM position_categories WHERE positionId = :positionId")
    suspend fun categoriesOf(positionId: Long): List<Long>

    /**
     * IGNORE together with the composite key makes linking an existing pair a no-op.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun link(l: PositionCategoryEntity)

    @Query("DELETE FROM position_categories WHERE positionId = :positionId AND categoryId = :categoryId")
    suspend fun unlink(positionId: Long, categoryId: Long)

    @Query("DELETE FROM position_categories WHERE positionId = :positionId")
    suspend fun unlinkPosition(positionId: Long)

    @Query("DELETE FROM position_categories WHERE categoryId = :categoryId")
    suspend fun unlinkCategory(categoryId: Long)

    // unlearned positions that are in no category
    @Query(
        "SELECT COUNT(*) FROM positions p WHERE p.learnedAt IS NULL AND NOT EXISTS " +
            "(SELECT 1 FROM position_categories c WHERE c.positionId = p.id)",
    )
    /**
     * Only link rows are checked, so a link to a deleted category still counts as categorized.
     */
    suspend fun uncategorized(): Int

    @Query(
        "SELECT * FROM positions p WHERE p.learnedAt IS NULL AND NOT EXISTS " +
            "(SELECT 1 FROM position_categories c WHERE c.positionId = p.id) ORDER BY savedAt DESC",
    )
    suspend fun uncategorizedPositions(): List<PositionEntity>

    // ── learned positions ──
    @Query("SELECT * FROM positions WHERE learnedAt IS NOT NULL ORDER BY learnedAt DESC")
    suspend fun learned(): List<PositionEntity>

    /**
     * Null returns the position to the unlearned queries; any other value moves it to learned(),
     * which lists the highest value first.
     */
    @Query("UPDATE positions SET learnedAt = :at WHERE id = :id")
    suspend fun setLearned(id: Long, at: Long?)
}
