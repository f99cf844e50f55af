/*
 * Gives the sync layer one Room access point for both its bookkeeping tables and the app's own
 * data tables. The sync_rows table links a local id of a given kind to a uid, and sync_times holds
 * per-uid, per-field entries. The drop helpers delete local records and then turn their 'deleted'
 * time entries into 'dropped' ones. The rename and move queries shift bookkeeping to a new uid, or
 * dependents to a new local id. Callers can group several of these calls atomically through
 * transaction.
 */
package com.pellevan.backgammonplyground.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.pellevan.backgammonplyground.data.BlunderEntity
import com.pellevan.backgammonplyground.data.CategoryEntity
import com.pellevan.backgammonplyground.data.GameEntity
import com.pellevan.backgammonplyground.data.MatchEntity
import com.pellevan.backgammonplyground.data.PositionCategoryEntity
import com.pellevan.backgammonplyground.data.PositionEntity
import com.pellevan.backgammonplyground.data.PositionSetEntity
import com.pellevan.backgammonplyground.data.QuizAnswerEntity
import com.pellevan.backgammonplyground.data.SetPositionEntity

@Dao
interface SyncDao {

    /**
     * The block runs inside a Room transaction, so a failure in any call it makes rolls all of
     * them back.
     */
    @Transaction
    suspend fun transaction(block: suspend () -> Unit) = block()

    // Bookkeeping
    @Query("SELECT * FROM sync_rows") suspend fun rows(): List<SyncRowEntity>

    @Query("SELECT * FROM sync_times") suspend fun times(): List<SyncTimeEntity>

    /**
     * Returns null when the local id has no sync row of that kind.
     */
    @Query("SELECT uid FROM sync_rows WHERE kind = :kind AND localId = :localId")
    suspend fun uidOf(kind: String, localId: Long): String?

    @Query("SELECT localId FROM sync_rows WHERE kind = :kind AND uid = :uid ORDER BY localId DESC LIMIT 1")
    suspend fun localId(kind: String, uid: String): Long?

    @Query("SELECT MIN(localId) FROM sync_rows WHERE kind = :kind")
    suspend fun lowestId(kind: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putRow(row: SyncRowEntity)

    @Query("DELETE FROM sync_rows WHERE kind = :kind AND localId = :localId")
    suspend fun deleteRow(kind: String, localId: Long)

    /**
     * Removes every local id mapped to this uid, unlike deleteRow, which removes a single mapping.
     */
    @Query("DELETE FROM sync_rows WHERE kind = :kind AND uid = :uid")
    suspend fun forgetUid(kind: String, uid: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putTime(time: SyncTimeEntity)

    @Query("DELETE FROM sync_times WHERE kind = :kind AND uid = :uid AND field = :field")
    suspend fun deleteTime(kind: String, uid: String, field: String)

    /**
     * Plain UPDATE, so a unique-key collision at the new uid makes the statement fail.
     */
    @Query("UPDATE sync_rows SET uid = :to WHERE kind = :kind AND uid = :from")
    suspend fun renameRows(kind: String, from: String, to: String)

    /**
     * OR REPLACE deletes any existing time entry that the renamed entry would collide with, so the
     * renamed entry wins.
     */
    @Query("UPDATE OR REPLACE sync_times SET uid = :to WHERE kind = :kind AND uid = :from")
    suspend fun renameTimes(kind: String, from: String, to: String)

    /**
     * Link uids contain other uids as substrings, and every occurrence of from inside a matching
     * link uid is rewritten to to.
     */
    @Query("UPDATE OR REPLACE sync_times SET uid = REPLACE(uid, :from, :to) WHERE kind = 'link' AND instr(uid, :from) > 0")
    suspend fun renameInLinks(from: String, to: String)

    // Control
    @Query("UPDATE sync_control SET quiet = :quiet")
    suspend fun setQuiet(quiet: Boolean)

    // Turns a record's 'deleted' time into a 'dropped' one
    @Query("UPDATE OR REPLACE sync_times SET field = 'dropped' WHERE kind = :kind AND uid = :uid AND field = 'deleted'")
    suspend fun drop(kind: String, uid: String)

    /**
     * instr(...) = 1 matches only link uids that begin with the position uid, not ones that merely
     * contain it elsewhere.
     */
    @Query("UPDATE OR REPLACE sync_times SET field = 'dropped' WHERE kind = 'link' AND instr(uid, :positionUid) = 1 AND field = 'deleted'")
    suspend fun dropLinks(positionUid: String)

    @Query("SELECT id FROM games WHERE matchId = :matchId")
    suspend fun gameIds(matchId: Long): List<Long>

    // Deletes the match and its games, then marks their deletions as dropped
    @Transaction
    suspend fun dropMatch(id: Long) {
        // Game ids are read before the delete, because afterwards they can no longer be looked up
        // by match.
        val games = gameIds(id)
        deleteGamesOf(id)
        deleteMatch(id)
        // The sync_rows mappings are untouched by the local deletes, so the uids can still be
        // resolved here.
        uidOf("match", id)?.let { drop("match", it) }
        games.forEach { game -> uidOf("game", game)?.let { drop("game", it) } }
    }

    /**
     * Deletes locally and marks as dropped: the position's own 'deleted' entry plus those of links
     * whose uid begins with the position's uid.
     */
    @Transaction
    suspend fun dropPosition(id: Long) {
        // Category links are removed before the position row itself.
        unlinkPosition(id)
        deletePosition(id)
        // A position with no uid has no time entries, so after the local delete there is nothing
        // left to mark.
        val uid = uidOf("position", id) ?: return
        drop("position", uid)
        dropLinks(uid)
    }

    @Transaction
    suspend fun dropBlunder(id: Long) {
        deleteBlunder(id)
        uidOf("blunder", id)?.let { drop("blunder", it) }
    }

    // Reads
    @Query("SELECT * FROM matches WHERE status != 0")
    suspend fun matches(): List<MatchEntity>

    @Query("SELECT * FROM matches WHERE status = 0")
    suspend fun matchesInProgress(): List<MatchEntity>

    /**
     * Rows come back sorted by their number column.
     */
    @Query("SELECT * FROM games WHERE matchId = :matchId ORDER BY number")
    suspend fun games(matchId: Long): List<GameEntity>

    @Query("SELECT * FROM blunders")
    suspend fun blunders(): List<BlunderEntity>

    @Query("SELECT * FROM categories")
    suspend fun categories(): List<CategoryEntity>

    @Query("SELECT * FROM positions")
    suspend fun positions(): List<PositionEntity>

    @Query("SELECT * FROM position_categories")
    suspend fun links(): List<PositionCategoryEntity>

    @Query("SELECT * FROM position_sets")
    suspend fun sets(): List<PositionSetEntity>

    @Query("SELECT * FROM set_positions")
    suspend fun setPositions(): List<SetPositionEntity>

    @Query("SELECT * FROM quiz_answers")
    suspend fun answers(): List<QuizAnswerEntity>

    // Local lookups by id
    @Query("SELECT * FROM matches WHERE id = :id") suspend fun match(id: Long): MatchEntity?
    @Query("SELECT * FROM games WHERE id = :id") suspend fun game(id: Long): GameEntity?
    @Query("SELECT * FROM blunders WHERE id = :id") suspend fun blunder(id: Long): BlunderEntity?
    @Query("SELECT * FROM categories WHERE id = :id") suspend fun category(id: Long): CategoryEntity?
    @Query("SELECT * FROM positions WHERE id = :id") suspend fun position(id: Long): PositionEntity?
    @Query("SELECT * FROM position_sets WHERE id = :id") suspend fun set(id: Long): PositionSetEntity?
    @Query("SELECT * FROM set_positions WHERE id = :id") suspend fun setPosition(id: Long): SetPositionEntity?

    // Inserts
    @Insert suspend fun insert(m: MatchEntity): Long

    @Insert suspend fun insert(g: GameEntity): Long

    /**
     * With IGNORE, a conflicting blunder is skipped and Room returns -1 rather than a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(b: BlunderEntity): Long

    @Insert suspend fun insert(c: CategoryEntity): Long

    @Insert suspend fun insert(p: PositionEntity): Long

    @Insert suspend fun insert(s: PositionSetEntity): Long

    @Insert suspend fun insert(p: SetPositionEntity): Long

    @Insert suspend fun insert(a: QuizAnswerEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun link(l: PositionCategoryEntity)

    // Updates
    @Update suspend fun update(m: MatchEntity)

    @Update suspend fun update(g: GameEntity)

    @Update suspend fun update(b: BlunderEntity)

    @Update suspend fun update(c: CategoryEntity)

    @Update suspend fun update(p: PositionEntity)

    @Update suspend fun update(s: PositionSetEntity)

    @Update suspend fun update(p: SetPositionEntity)

    // Repointing dependents from one local id to another
    @Query("UPDATE quiz_answers SET positionId = :to WHERE positionId = :from")
    suspend fun moveAnswers(from: Long, to: Long)

    /**
     * Repoints blunders the same way, from one match's local id to another.
     */
    @Query("UPDATE blunders SET matchId = :to WHERE matchId = :from")
    suspend fun moveBlunders(from: Long, to: Long)

    // Deletes
    @Query("DELETE FROM matches WHERE id = :id")
    suspend fun deleteMatch(id: Long)

    @Query("DELETE FROM games WHERE id = :id")
    suspend fun deleteGame(id: Long)

    /**
     * Removes every game of the match in a single statement, as dropMatch relies on.
     */
    @Query("DELETE FROM games WHERE matchId = :matchId")
    suspend fun deleteGamesOf(matchId: Long)

    @Query("DELETE FROM blunders WHERE id = :id")
    suspend fun deleteBlunder(id: Long)

    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategory(id: Long)

    @Query("DELETE FROM positions WHERE id = :id")
    suspend fun deletePosition(id: Long)

    /**
     * Removes all category links of one position.
     */
    @Query("DELETE FROM position_categories WHERE positionId = :positionId")
    suspend fun unlinkPosition(positionId: Long)

    /**
     * Removes all position links of one category.
     */
    @Query("DELETE FROM position_categories WHERE categoryId = :categoryId")
    suspend fun unlinkCategory(categoryId: Long)

    /**
     * Removes only the single link between this position and this category.
     */
    @Query("DELETE FROM position_categories WHERE positionId = :positionId AND categoryId = :categoryId")
    suspend fun unlink(positionId: Long, categoryId: Long)

    @Query("DELETE FROM position_sets WHERE id = :id")
    suspend fun deleteSet(id: Long)

    @Query("DELETE FROM set_positions WHERE id = :id")
    suspend fun deleteSetPosition(id: Long)
}
