/*
 * Stores position sets and their positions through Room. create inserts a set and its positions in
 * one transaction and returns the new set id. sets() lists each set with its position count,
 * newest first. Positions of a set are read ordered by number. Analysis and the last-answer fields
 * are updated by id, and deleteSet removes the positions before the set.
 */
package com.pellevan.backgammonplyground.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface SetDao {
    @Insert
    suspend fun insertSet(s: PositionSetEntity): Long

    @Insert
    suspend fun insertPositions(p: List<SetPositionEntity>)

    /** Атомарно: набор + все его позиции, привязанные к новому набору. */
    @Transaction
    suspend fun create(s: PositionSetEntity, positions: List<SetPositionEntity>): Long {
        val id = insertSet(s)
        // Each position's setId is overwritten with the generated id, so callers may pass any
        // placeholder setId.
        insertPositions(positions.map { it.copy(setId = id) })
        return id
    }

    @Query(
        "SELECT s.id, s.name, s.createdAt, s.fromMatch, s.bottomName, s.topName, " +
            "s.matchLength, " +
            "(SELECT COUNT(*) FROM set_positions p WHERE p.setId = s.id) AS count " +
            "FROM position_sets s ORDER BY s.createdAt DESC, s.id DESC",
    )
    /**
     * Ties on createdAt go to the higher id first, and a set with no positions gets count 0 from
     * the subquery.
     */
    suspend fun sets(): List<SetCount>

    @Query("SELECT * FROM position_sets WHERE id = :id")
    suspend fun set(id: Long): PositionSetEntity?

    @Update
    suspend fun updateSet(s: PositionSetEntity)

    @Query("SELECT * FROM set_positions WHERE setId = :setId ORDER BY number")
    suspend fun positions(setId: Long): List<SetPositionEntity>

    @Query("SELECT * FROM set_positions WHERE id = :id")
    suspend fun position(id: Long): SetPositionEntity?

    @Query("SELECT * FROM set_positions WHERE analysis IS NOT NULL")
    suspend fun analyzed(): List<SetPositionEntity>

    @Update
    suspend fun updatePosition(p: SetPositionEntity)

    @Query("UPDATE set_positions SET analysis = :analysis WHERE id = :id")
    suspend fun setAnalysis(id: Long, analysis: String)

    @Query(
        "UPDATE set_positions " +
            "SET lastRight = :right, lastNeutral = :neutral, lastAnswer = :answer " +
            "WHERE id = :id",
    )
    /**
     * Changes only the three last-answer columns and leaves analysis untouched. An unknown id
     * updates no row.
     */
    suspend fun setLast(id: Long, right: Boolean, neutral: Boolean, answer: String?)

    @Query("DELETE FROM set_positions WHERE setId = :setId")
    suspend fun deletePositionsOf(setId: Long)

    @Query("DELETE FROM position_sets WHERE id = :id")
    suspend fun deleteSetOnly(id: Long)

    @Transaction
    suspend fun deleteSet(id: Long) {
        // Positions are deleted first so no set_positions row is left pointing at a missing set.
        // Both deletes run in one transaction.
        deletePositionsOf(id)
        deleteSetOnly(id)
    }
}
